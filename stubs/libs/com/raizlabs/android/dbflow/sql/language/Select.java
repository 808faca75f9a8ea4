// Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), on android.database.sqlite: a SELECT of rows
// or of their count.
package com.raizlabs.android.dbflow.sql.language;

public class Select {

    private final String start;

    Select(String start) {
        this.start = start;
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>(start, table);
    }
}
