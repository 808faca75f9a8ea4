// Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), on android.database.sqlite: a DELETE.
package com.raizlabs.android.dbflow.sql.language;

public class Delete {

    public <T> From<T> from(Class<T> table) {
        return new From<>("DELETE", table);
    }
}
