package com.raizlabs.android.dbflow.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for DBFlow's DatabaseDefinition: one SQLite database with its table adapters and
 * migrations. Foreign keys are enforced. A new database gets every table and then the migrations
 * up to its version; an upgrade creates missing tables and runs the migrations above the old
 * version, each inside the open helper's transaction.
 */
public abstract class DatabaseDefinition {

    final Map<Class<?>, ModelAdapter> modelAdapters = new LinkedHashMap<>();
    private final Map<Integer, List<BaseMigration>> migrations = new TreeMap<>();
    private SQLiteOpenHelper helper;

    public abstract String getDatabaseName();

    public abstract int getDatabaseVersion();

    protected void addModelAdapter(ModelAdapter modelAdapter, DatabaseHolder holder) {
        holder.putDatabaseForTable(modelAdapter.getModelClass(), this);
        modelAdapters.put(modelAdapter.getModelClass(), modelAdapter);
    }

    protected void addMigration(int version, BaseMigration migration) {
        if (!migrations.containsKey(version)) {
            migrations.put(version, new ArrayList<BaseMigration>());
        }
        migrations.get(version).add(migration);
    }

    synchronized DatabaseWrapper getWritableDatabase(Context context) {
        if (helper == null) {
            helper = new SQLiteOpenHelper(context, getDatabaseName() + ".db", null, getDatabaseVersion()) {
                @Override
                public void onConfigure(SQLiteDatabase db) {
                    // Always on in this stub; DBFlow turns foreign keys on only when the
                    // definition reports foreign key support.
                    db.setForeignKeyConstraintsEnabled(true);
                }

                @Override
                public void onCreate(SQLiteDatabase db) {
                    onUpgrade(db, 0, getDatabaseVersion());
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    DatabaseWrapper wrapper = new DatabaseWrapper(db);
                    for (ModelAdapter adapter : modelAdapters.values()) {
                        db.execSQL(adapter.getCreationQuery());
                    }
                    for (Map.Entry<Integer, List<BaseMigration>> entry : migrations.entrySet()) {
                        if (entry.getKey() > oldVersion && entry.getKey() <= newVersion) {
                            for (BaseMigration migration : entry.getValue()) {
                                migration.onPreMigrate();
                                // No onPostMigrate is called here, whereas DBFlow calls it after
                                // each migration.
                                migration.migrate(wrapper);
                            }
                        }
                    }
                }
            };
        }
        return new DatabaseWrapper(helper.getWritableDatabase());
    }

    synchronized void close() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    void reset(Context context) {
        close();
        context.deleteDatabase(getDatabaseName() + ".db");
    }
}
