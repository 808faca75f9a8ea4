// Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), on android.database.sqlite: a column
// compared with a value ("`column`=?"; a null value gives "`column` IS NULL").
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public class Operator<T> implements SQLOperator {

    private final String column;
    private final T value;

    public Operator(String column, T value) {
        this.column = column;
        this.value = value;
    }

    @Override
    public void appendConditionToQuery(StringBuilder query, List<Object> args) {
        query.append('`').append(column).append('`');
        if (value == null) {
            query.append(" IS NULL");
        } else {
            query.append("=?");
            args.add(value);
        }
    }
}
