// Stand-in for DBFlow 4 (com.raizlabs.android.dbflow), on android.database.sqlite: init(Context)
// builds the app's generated GeneratedDatabaseHolder (by reflection) and opens its databases;
// afterwards it hands out the adapter of each table class.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowManager {

    private static final String HOLDER = "com.raizlabs.android.dbflow.config.GeneratedDatabaseHolder";
    private static final Map<Class<?>, ModelAdapter<?>> adapters = new HashMap<>();
    private static final List<DatabaseDefinition> databases = new ArrayList<>();

    /** Opens (creating or migrating) every database the holder lists; a second call reopens them. */
    public static synchronized void init(Context context) {
        DatabaseHolder holder;
        try {
            holder = (DatabaseHolder) Class.forName(HOLDER).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No database holder " + HOLDER, e);
        }
        for (DatabaseDefinition database : databases) {
            database.close();
        }
        databases.clear();
        adapters.clear();
        for (DatabaseDefinition database : holder.databases) {
            databases.add(database);
            for (ModelAdapter<?> adapter : database.adapters) {
                adapters.put(adapter.getModelClass(), adapter);
            }
        }
        for (DatabaseDefinition database : databases) {
            database.open(context.getApplicationContext());
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        ModelAdapter<T> adapter = (ModelAdapter<T>) adapters.get(table);
        if (adapter == null) {
            throw new IllegalStateException(table.getName()
                    + " is no table of an open database: call FlowManager.init(Context) first");
        }
        return adapter;
    }
}
