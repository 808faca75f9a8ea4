// Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), on android.database.sqlite: a cursor read by
// column name, where a missing column or a NULL value gives the type's default (0, or null for
// text).
package com.raizlabs.android.dbflow.structure.database;

import android.database.Cursor;
import android.database.CursorWrapper;

public class FlowCursor extends CursorWrapper {

    public FlowCursor(Cursor cursor) {
        super(cursor);
    }

    public int getIntOrDefault(String column) {
        int index = getColumnIndex(column);
        return index < 0 || isNull(index) ? 0 : getInt(index);
    }

    public long getLongOrDefault(String column) {
        int index = getColumnIndex(column);
        return index < 0 || isNull(index) ? 0 : getLong(index);
    }

    public String getStringOrDefault(String column) {
        int index = getColumnIndex(column);
        return index < 0 || isNull(index) ? null : getString(index);
    }
}
