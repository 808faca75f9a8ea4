// Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), on android.database.sqlite: the SQLite
// column types a migration adds.
package com.raizlabs.android.dbflow.sql;

public enum SQLiteType {
    TEXT
}
