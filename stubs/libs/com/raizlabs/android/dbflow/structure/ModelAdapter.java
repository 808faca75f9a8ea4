// Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), on android.database.sqlite: the adapter of
// one table class; the app's generated <Model>_Table classes supply the SQL and the binding, and
// save() does the work (UPDATE when the row exists and changes, else INSERT).
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public abstract class ModelAdapter<T> {

    private final DatabaseDefinition databaseDefinition;

    public ModelAdapter(DatabaseDefinition databaseDefinition) {
        this.databaseDefinition = databaseDefinition;
    }

    public DatabaseWrapper getDatabase() {
        return databaseDefinition.getWritableDatabase();
    }

    public abstract Class<T> getModelClass();

    public abstract T newInstance();

    public abstract void bindToInsertStatement(DatabaseStatement stmt, T model, int start);

    public abstract void bindToUpdateStatement(DatabaseStatement stmt, T model);

    public abstract void loadFromCursor(FlowCursor cursor, T model);

    public abstract boolean exists(T model, DatabaseWrapper wrapper);

    public abstract OperatorGroup getPrimaryConditionClause(T model);

    public abstract String getCompiledStatementQuery();

    public abstract String getCreationQuery();

    public abstract String getTableName();

    public abstract String getUpdateStatementQuery();

    /**
     * DBFlow's save notifies model-change listeners after a write and puts the new row id into an
     * autoincrement field. This stub only writes the row, and it uses the id from executeInsert
     * just to test for -1.
     */
    public boolean save(T model) {
        DatabaseWrapper database = getDatabase();
        if (exists(model, database)) {
            DatabaseStatement update = database.compileStatement(getUpdateStatementQuery());
            try {
                bindToUpdateStatement(update, model);
                if (update.executeUpdateDelete() > 0) {
                    return true;
                }
            } finally {
                update.close();
            }
        }
        DatabaseStatement insert = database.compileStatement(getCompiledStatementQuery());
        try {
            bindToInsertStatement(insert, model, 0);
            return insert.executeInsert() != -1;
        } finally {
            insert.close();
        }
    }
}
