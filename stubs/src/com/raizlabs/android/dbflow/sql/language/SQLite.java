package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/**
 * Stand-in for DBFlow's SQLite: the entry points of the query builder.
 */
public class SQLite {

    public static Delete delete() {
        return new Delete();
    }

    /** select; no columns selects all */
    public static Select select(IProperty... properties) {
        return new Select(properties);
    }

    public static Select selectCountOf() {
        return new Select(Method.count());
    }

    public static <T> Update<T> update(Class<T> table) {
        return new Update<>(table);
    }
}
