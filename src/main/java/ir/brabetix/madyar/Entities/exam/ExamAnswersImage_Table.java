/*
 * Maps ExamAnswersImage objects to the ExamAnswersImage table for DBFlow. It binds fields into
 * insert and update statements, reads rows back and builds the key clause for lookups. All five
 * columns together form the primary key and a UNIQUE constraint with ON CONFLICT REPLACE.
 * Inserting a row equal in every column therefore replaces the old one, while rows differing in
 * any column, even only the path, coexist. ExamAnswers.save works within this by deleting all rows
 * for an exam and user before inserting the current list.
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

public final class ExamAnswersImage_Table extends ModelAdapter<ExamAnswersImage> {
  /**
   * Primary Key
   */
  public static final Property<Integer> examId = new Property<Integer>(ExamAnswersImage.class, "examId");

  /**
   * Primary Key
   */
  public static final Property<Integer> userId = new Property<Integer>(ExamAnswersImage.class, "userId");

  /**
   * Primary Key
   */
  public static final Property<Long> id = new Property<Long>(ExamAnswersImage.class, "id");

  /**
   * Primary Key
   */
  public static final Property<String> name = new Property<String>(ExamAnswersImage.class, "name");

  /**
   * Primary Key
   */
  public static final Property<String> path = new Property<String>(ExamAnswersImage.class, "path");

  /**
   * Column order here matches the insert statement and the bind order below.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{examId,userId,id,name,path};

  public ExamAnswersImage_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<ExamAnswersImage> getModelClass() {
    return ExamAnswersImage.class;
  }

  @Override
  public final ExamAnswersImage newInstance() {
    return new ExamAnswersImage();
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement stmt, ExamAnswersImage model,
      int start) {
    // Binds positions start+1 to start+5 in the column order of getCompiledStatementQuery; the
    // offset shifts every position by the same amount.
    stmt.bindLong(1 + start, model.examId);
    stmt.bindLong(2 + start, model.userId);
    stmt.bindLong(3 + start, model.id);
    stmt.bindStringOrNull(4 + start, model.name);
    stmt.bindStringOrNull(5 + start, model.path);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement stmt, ExamAnswersImage model) {
    // Positions 1 to 5 fill SET and 6 to 10 fill WHERE with the same values, because every column
    // is part of the key, so an update can only rewrite a row with identical values.
    stmt.bindLong(1, model.examId);
    stmt.bindLong(2, model.userId);
    stmt.bindLong(3, model.id);
    stmt.bindStringOrNull(4, model.name);
    stmt.bindStringOrNull(5, model.path);
    stmt.bindLong(6, model.examId);
    stmt.bindLong(7, model.userId);
    stmt.bindLong(8, model.id);
    stmt.bindStringOrNull(9, model.name);
    stmt.bindStringOrNull(10, model.path);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, ExamAnswersImage model) {
    // Null columns take the cursor's default values instead of raising an error.
    model.examId = cursor.getIntOrDefault("examId");
    model.userId = cursor.getIntOrDefault("userId");
    model.id = cursor.getLongOrDefault("id");
    model.name = cursor.getStringOrDefault("name");
    model.path = cursor.getStringOrDefault("path");
  }

  @Override
  public final boolean exists(ExamAnswersImage model, DatabaseWrapper wrapper) {
    // True when some row matches all five columns, using getPrimaryConditionClause.
    return SQLite.selectCountOf().from(ExamAnswersImage.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(ExamAnswersImage model) {
    // Every column is part of the key, so all five must be equal for a row to match.
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(examId.eq(model.examId));
    clause.and(userId.eq(model.userId));
    clause.and(id.eq(model.id));
    clause.and(name.eq(model.name));
    clause.and(path.eq(model.path));
    return clause;
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `ExamAnswersImage`(`examId`,`userId`,`id`,`name`,`path`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // The UNIQUE constraint and the PRIMARY KEY cover the same five columns, so two rows can never
    // agree on all of them.
    return "CREATE TABLE IF NOT EXISTS `ExamAnswersImage`(`examId` INTEGER, `userId` INTEGER, `id` INTEGER, `name` TEXT, `path` TEXT, UNIQUE(`examId`,`userId`,`id`,`name`,`path`) ON CONFLICT REPLACE, PRIMARY KEY(`examId`, `userId`, `id`, `name`, `path`))";
  }

  @Override
  public final String getTableName() {
    return "`ExamAnswersImage`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `ExamAnswersImage` SET `examId`=?,`userId`=?,`id`=?,`name`=?,`path`=? WHERE `examId`=? AND `userId`=? AND `id`=? AND `name`=? AND `path`=?";
  }
}
