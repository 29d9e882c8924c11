package com.raizlabs.android.dbflow.sql.migration;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * Stand-in for DBFlow's BaseMigration: work run while the database moves to a version.
 */
public abstract class BaseMigration {

    public void onPreMigrate() {
    }

    public abstract void migrate(DatabaseWrapper database);
}
