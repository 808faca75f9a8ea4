/*
 * Maps ExamStartTime objects to the ExamStartTime table for DBFlow, with the string id as the sole
 * primary key and startTime as an INTEGER column. Lookups, existence checks and updates all match
 * on id. The creation query declares no ON CONFLICT clause. A plain insert of an id that already
 * exists therefore fails on the primary key instead of replacing the row.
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

public final class ExamStartTime_Table extends ModelAdapter<ExamStartTime> {
  /**
   * Primary Key
   */
  public static final Property<String> id = new Property<String>(ExamStartTime.class, "id");

  public static final Property<Long> startTime = new Property<Long>(ExamStartTime.class, "startTime");

  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,startTime};

  public ExamStartTime_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<ExamStartTime> getModelClass() {
    return ExamStartTime.class;
  }

  @Override
  public final ExamStartTime newInstance() {
    return new ExamStartTime();
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement stmt, ExamStartTime model, int start) {
    // A null id is bound as SQL NULL.
    stmt.bindStringOrNull(1 + start, model.id);
    stmt.bindLong(2 + start, model.startTime);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement stmt, ExamStartTime model) {
    // SET takes id and startTime at positions 1 and 2, and position 3 repeats id for the WHERE
    // clause, so an update cannot change the id.
    stmt.bindStringOrNull(1, model.id);
    stmt.bindLong(2, model.startTime);
    stmt.bindStringOrNull(3, model.id);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, ExamStartTime model) {
    model.id = cursor.getStringOrDefault("id");
    // A null startTime column falls back to the cursor's long default.
    model.startTime = cursor.getLongOrDefault("startTime");
  }

  @Override
  public final boolean exists(ExamStartTime model, DatabaseWrapper wrapper) {
    return SQLite.selectCountOf().from(ExamStartTime.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(ExamStartTime model) {
    OperatorGroup clause = OperatorGroup.clause();
    // The key clause uses id alone, matching PRIMARY KEY on id.
    clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `ExamStartTime`(`id`,`startTime`) VALUES (?,?)";
  }

  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `ExamStartTime`(`id` TEXT, `startTime` INTEGER, PRIMARY KEY(`id`))";
  }

  @Override
  public final String getTableName() {
    return "`ExamStartTime`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `ExamStartTime` SET `id`=?,`startTime`=? WHERE `id`=?";
  }
}
