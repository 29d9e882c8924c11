package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;

/**
 * Stand-in for DBFlow's Delete: DELETE FROM a table.
 */
public class Delete {

    /** from */
    public <T> From<T> b(Class<T> table) {
        return new From<>(table, new StringBuilder("DELETE FROM ").append(FlowManager.m(table)), new ArrayList<>());
    }

    /** table: deletes the rows that match the conditions at once */
    public static void d(Class<?> table, SQLOperator... conditions) {
        new Delete().b(table).z(conditions).g();
    }
}
