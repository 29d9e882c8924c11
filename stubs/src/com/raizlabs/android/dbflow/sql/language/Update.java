package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DBFlow's Update: UPDATE a table SET the given assignments.
 */
public class Update<T> {

    private final Class<T> table;

    public Update(Class<T> table) {
        this.table = table;
    }

    public From<T> set(SQLOperator... assignments) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(FlowManager.getTableName(table)).append(" SET ");
        List<Object> args = new ArrayList<>();
        for (int i = 0; i < assignments.length; i++) {
            sql.append(i == 0 ? "" : ", ");
            // Assigned values become bound args here, whereas DBFlow's SET writes them inline.
            assignments[i].appendConditionToQuery(sql, args);
        }
        return new From<>(table, sql, args);
    }
}
