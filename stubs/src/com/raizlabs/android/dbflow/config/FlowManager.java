package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * Stand-in for DBFlow's FlowManager (the library is not served): loads the generated
 * GeneratedDatabaseHolder, which registers the app's databases and their table adapters, and
 * hands out adapters and open databases per model class.
 */
public class FlowManager {

    private static DatabaseHolder holder;

    /** (Re)loads the holder for this context; databases open on first use. */
    public static void init(Context context) {
        if (holder != null) {
            for (DatabaseDefinition database : holder.databaseForTable.values()) {
                database.close();
            }
        }
        try {
            holder = (DatabaseHolder) Class.forName("com.raizlabs.android.dbflow.config.GeneratedDatabaseHolder")
                    .newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("GeneratedDatabaseHolder is missing", e);
        }
        holder.context = context.getApplicationContext();
    }

    /** Closes every database and deletes its file; the next use starts empty. */
    public static void reset() {
        for (DatabaseDefinition database : holder.databaseForTable.values()) {
            database.reset(holder.context);
        }
    }

    public static String getTableName(Class<?> table) {
        return getModelAdapter(table).getTableName();
    }

    public static ModelAdapter getModelAdapter(Class<?> table) {
        // An unregistered class gives a NullPointerException in this stub, where DBFlow throws
        // InvalidDBConfiguration.
        return holder.databaseForTable.get(table).modelAdapters.get(table);
    }

    public static DatabaseWrapper getWritableDatabaseForTable(Class<?> table) {
        return holder.databaseForTable.get(table).getWritableDatabase(holder.context);
    }
}
