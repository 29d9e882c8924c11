package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;

/**
 * Stand-in for DBFlow's Delete: DELETE FROM a table.
 */
public class Delete {

    public <T> From<T> from(Class<T> table) {
        return new From<>(table, new StringBuilder("DELETE FROM ").append(FlowManager.getTableName(table)), new ArrayList<>());
    }

    /** Deletes the rows that match the conditions at once. */
    public static void table(Class<?> table, SQLOperator... conditions) {
        new Delete().from(table).where(conditions).execute();
    }
}
