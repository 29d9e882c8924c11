package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.util.ArrayList;

/**
 * Stand-in for DBFlow's Select: SELECT of the given columns, or of all when none are given.
 */
public class Select {

    private final StringBuilder sql = new StringBuilder("SELECT ");

    public Select(IProperty... properties) {
        for (int i = 0; i < properties.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(properties[i].getDefinition());
        }
        if (properties.length == 0) {
            sql.append("*");
        }
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>(table, sql.append(" FROM ").append(FlowManager.getTableName(table)), new ArrayList<>());
    }
}
