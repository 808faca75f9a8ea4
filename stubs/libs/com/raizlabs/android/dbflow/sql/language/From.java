// Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), on android.database.sqlite: the table of a
// query.
package com.raizlabs.android.dbflow.sql.language;

public class From<T> {

    final String start;
    final Class<T> table;

    From(String start, Class<T> table) {
        this.start = start;
        this.table = table;
    }

    public Where<T> where(SQLOperator... conditions) {
        Where<T> where = new Where<>(this);
        for (SQLOperator condition : conditions) {
            where.and(condition);
        }
        return where;
    }
}
