// Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), on android.database.sqlite: the conditions
// of a query and its running, synchronous, with every value bound as a parameter.
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

public class Where<T> {

    private final From<T> from;
    private final OperatorGroup conditions = OperatorGroup.clause();

    Where(From<T> from) {
        this.from = from;
    }

    public Where<T> and(SQLOperator condition) {
        conditions.and(condition);
        return this;
    }

    /** The matching rows, in an empty list when there are none. */
    public List<T> queryList() {
        return query("");
    }

    /** The first matching row, or null. */
    public T querySingle() {
        List<T> rows = query(" LIMIT 1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void execute() {
        List<Object> args = new ArrayList<>();
        String sql = sql(from.start, args);
        DatabaseStatement statement = adapter().getDatabase().compileStatement(sql);
        try {
            statement.bindAll(args);
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /** True when at least one row matches. */
    public boolean hasData(DatabaseWrapper database) {
        List<Object> args = new ArrayList<>();
        DatabaseStatement statement = database.compileStatement(sql("SELECT COUNT(*)", args));
        try {
            statement.bindAll(args);
            return statement.simpleQueryForLong() > 0;
        } finally {
            statement.close();
        }
    }

    private List<T> query(String limit) {
        ModelAdapter<T> adapter = adapter();
        List<Object> args = new ArrayList<>();
        String sql = sql(from.start, args) + limit;
        String[] selectionArgs = new String[args.size()];
        for (int i = 0; i < selectionArgs.length; i++) {
            // Every value goes to rawQuery as text, so a value of 5 is passed as "5". DBFlow
            // itself writes condition values into the SQL text instead of binding them.
            selectionArgs[i] = String.valueOf(args.get(i));
        }
        List<T> rows = new ArrayList<>();
        Cursor cursor = adapter.getDatabase().rawQuery(sql, selectionArgs);
        FlowCursor flowCursor = new FlowCursor(cursor);
        try {
            while (flowCursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(flowCursor, model);
                rows.add(model);
            }
        } finally {
            flowCursor.close();
        }
        return rows;
    }

    private String sql(String start, List<Object> args) {
        StringBuilder sql = new StringBuilder(start)
                .append(" FROM ").append(adapter().getTableName()).append(" WHERE ");
        conditions.appendConditionToQuery(sql, args);
        return sql.toString();
    }

    private ModelAdapter<T> adapter() {
        return FlowManager.getModelAdapter(from.table);
    }
}
