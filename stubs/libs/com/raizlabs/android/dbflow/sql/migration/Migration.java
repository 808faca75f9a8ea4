// Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), on android.database.sqlite: one step of a
// database's migration, run when the database reaches the version it is registered for.
package com.raizlabs.android.dbflow.sql.migration;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public interface Migration {
    void onPreMigrate();

    void migrate(DatabaseWrapper database);
}
