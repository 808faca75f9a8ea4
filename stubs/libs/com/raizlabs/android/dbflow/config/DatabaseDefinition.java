// Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), on android.database.sqlite: one database:
// its name, version, table adapters and migrations, opened with an SQLiteOpenHelper. A new database
// gets every table's creation query and then every migration up to its version; an upgrade creates
// missing tables and runs the migrations above the old version.
package com.raizlabs.android.dbflow.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.sql.migration.Migration;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

public class DatabaseDefinition {

    private final String name;
    private final int version;
    final List<ModelAdapter<?>> adapters = new ArrayList<>();
    private final NavigableMap<Integer, List<Migration>> migrations = new TreeMap<>();
    private SQLiteOpenHelper helper;
    private DatabaseWrapper database;

    public DatabaseDefinition(String name, int version) {
        this.name = name;
        this.version = version;
    }

    public void addModelAdapter(ModelAdapter<?> adapter) {
        adapters.add(adapter);
    }

    /** The migration runs when the database reaches the given version. */
    public void addMigration(int version, Migration migration) {
        migrations.computeIfAbsent(version, v -> new ArrayList<>()).add(migration);
    }

    public synchronized DatabaseWrapper getWritableDatabase() {
        if (database == null) {
            throw new IllegalStateException(
                    "Database " + name + " is not open: call FlowManager.init(Context) first");
        }
        return database;
    }

    synchronized void open(Context context) {
        helper = new SQLiteOpenHelper(context, name + ".db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
                migrate(db, 0, version);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                createTables(db);
                migrate(db, oldVersion, newVersion);
            }
        };
        database = new DatabaseWrapper(helper.getWritableDatabase());
    }

    synchronized void close() {
        if (helper != null) {
            helper.close();
        }
        helper = null;
        database = null;
    }

    private void createTables(SQLiteDatabase db) {
        for (ModelAdapter<?> adapter : adapters) {
            db.execSQL(adapter.getCreationQuery());
        }
    }

    private void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
        DatabaseWrapper wrapper = new DatabaseWrapper(db);
        for (List<Migration> step : migrations.subMap(oldVersion, false, newVersion, true).values()) {
            for (Migration migration : step) {
                migration.onPreMigrate();
                migration.migrate(wrapper);
            }
        }
    }
}
