/*
 * Maps ExamAnswers objects to the ExamAnswers table for DBFlow. The primary key is examId alone,
 * while a UNIQUE constraint on examId and userId carries ON CONFLICT REPLACE. The key clause, the
 * existence check and the update statement all match on examId only. The table therefore holds at
 * most one row per exam: answers for exam 7 from user 1 and from user 2 cannot both be stored.
 */
package ir.brabetix.madyar.Entities.exam;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class ExamAnswers_Table extends ModelAdapter<ExamAnswers> {
  /**
   * Primary Key
   */
  public static final Property<Integer> examId = new Property<Integer>(ExamAnswers.class, "examId");

  public static final Property<Integer> userId = new Property<Integer>(ExamAnswers.class, "userId");

  public static final Property<String> answersJson = new Property<String>(ExamAnswers.class, "answersJson");

  /**
   * Column order here matches the insert statement and the bind order below.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{examId,userId,answersJson};

  public ExamAnswers_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<ExamAnswers> getModelClass() {
    return ExamAnswers.class;
  }

  @Override
  public final ExamAnswers newInstance() {
    return new ExamAnswers();
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement stmt, ExamAnswers model, int start) {
    stmt.bindLong(1 + start, model.examId);
    stmt.bindLong(2 + start, model.userId);
    // A null answersJson is bound as SQL NULL.
    stmt.bindStringOrNull(3 + start, model.answersJson);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement stmt, ExamAnswers model) {
    stmt.bindLong(1, model.examId);
    stmt.bindLong(2, model.userId);
    stmt.bindStringOrNull(3, model.answersJson);
    // WHERE binds examId alone at position 4, so on the matched row userId is overwritten rather
    // than used to select it.
    stmt.bindLong(4, model.examId);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, ExamAnswers model) {
    model.examId = cursor.getIntOrDefault("examId");
    model.userId = cursor.getIntOrDefault("userId");
    // Null columns take the cursor's defaults, and loading replaces the field's initial empty
    // string.
    model.answersJson = cursor.getStringOrDefault("answersJson");
  }

  @Override
  public final boolean exists(ExamAnswers model, DatabaseWrapper wrapper) {
    return SQLite.selectCountOf().from(ExamAnswers.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(ExamAnswers model) {
    OperatorGroup clause = OperatorGroup.clause();
    // Only examId forms the key clause, matching the table's PRIMARY KEY.
    clause.and(examId.eq(model.examId));
    return clause;
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `ExamAnswers`(`examId`,`userId`,`answersJson`) VALUES (?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // Both constraints are declared; PRIMARY KEY on examId is the narrower one and already forbids
    // two rows with the same examId.
    return "CREATE TABLE IF NOT EXISTS `ExamAnswers`(`examId` INTEGER, `userId` INTEGER, `answersJson` TEXT, UNIQUE(`examId`,`userId`) ON CONFLICT REPLACE, PRIMARY KEY(`examId`))";
  }

  @Override
  public final String getTableName() {
    return "`ExamAnswers`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `ExamAnswers` SET `examId`=?,`userId`=?,`answersJson`=? WHERE `examId`=?";
  }
}
