package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/**
 * Stand-in for DBFlow's SQLite: the entry points of the query builder.
 */
public class SQLite {

    /** delete */
    public static Delete a() {
        return new Delete();
    }

    /** select; no columns selects all */
    public static Select b(IProperty... properties) {
        return new Select(properties);
    }

    public static Select select(IProperty... properties) {
        return b(properties);
    }

    /** selectCountOf */
    public static Select c() {
        return new Select(Method.count());
    }

    public static Select selectCountOf() {
        return c();
    }

    /** update */
    public static <T> Update<T> d(Class<T> table) {
        return new Update<>(table);
    }
}
