// Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), on android.database.sqlite: the list of
// databases that the app's generated holder
// (com.raizlabs.android.dbflow.config.GeneratedDatabaseHolder, found by FlowManager.init by
// reflection) fills in its constructor.
package com.raizlabs.android.dbflow.config;

import java.util.ArrayList;
import java.util.List;

public abstract class DatabaseHolder {

    final List<DatabaseDefinition> databases = new ArrayList<>();

    protected void putDatabase(DatabaseDefinition database) {
        databases.add(database);
    }
}
