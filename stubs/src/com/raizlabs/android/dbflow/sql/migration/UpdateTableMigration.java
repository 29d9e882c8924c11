package com.raizlabs.android.dbflow.sql.migration;

import com.raizlabs.android.dbflow.sql.language.SQLOperator;
import com.raizlabs.android.dbflow.sql.language.Update;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * Stand-in for DBFlow's UpdateTableMigration: an UPDATE of one table run as a migration.
 */
public class UpdateTableMigration<T> extends BaseMigration {

    private final Class<T> table;
    private SQLOperator[] assignments;
    private SQLOperator[] conditions;

    public UpdateTableMigration(Class<T> table) {
        this.table = table;
    }

    public UpdateTableMigration<T> set(SQLOperator... assignments) {
        // Each call replaces earlier assignments, and where() does the same; DBFlow's class adds
        // them to those already given.
        this.assignments = assignments;
        return this;
    }

    public UpdateTableMigration<T> where(SQLOperator... conditions) {
        this.conditions = conditions;
        return this;
    }

    @Override
    public final void migrate(DatabaseWrapper database) {
        new Update<>(table).set(assignments).where(conditions).execute(database);
    }
}
