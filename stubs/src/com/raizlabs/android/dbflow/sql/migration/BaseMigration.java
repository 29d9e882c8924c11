package com.raizlabs.android.dbflow.sql.migration;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * Stand-in for DBFlow's BaseMigration: work run while the database moves to a version.
 */
public abstract class BaseMigration {

    /** onPreMigrate */
    public void b() {
    }

    /** migrate */
    public abstract void c(DatabaseWrapper database);
}
