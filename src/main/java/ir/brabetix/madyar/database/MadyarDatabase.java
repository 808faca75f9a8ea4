/*
 * Holds DBFlow migrations for the app database; Migration2 adds a descriptiveAnswersJson TEXT
 * column to the ExamAnswers table.
 */
package ir.brabetix.madyar.database;

import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

import ir.brabetix.madyar.Entities.exam.ExamAnswers;

public class MadyarDatabase {

    public static class Migration2 extends AlterTableMigration<ExamAnswers> {

        public Migration2(Class<ExamAnswers> table) {
            super(table);
        }

        @Override
        public void onPreMigrate() {
            // Existing rows get NULL in the new column because it has no default.
            addColumn(SQLiteType.TEXT, "descriptiveAnswersJson");
        }
    }
}
