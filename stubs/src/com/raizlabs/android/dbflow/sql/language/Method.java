package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * Stand-in for DBFlow's Method: an SQL aggregate used as a column.
 */
public class Method extends Property<Object> {

    private Method(String query) {
        super(query, query);
    }

    /** max, over the rows of a group */
    public static Method max(IProperty property) {
        return new Method("MAX(" + property.getQuery() + ")");
    }

    public static Method count() {
        return new Method("COUNT(*)");
    }
}
