package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/**
 * Stand-in for DBFlow's OrderBy: a column and its direction.
 */
public class OrderBy {

    final IProperty property;
    final boolean ascending;

    public OrderBy(IProperty property, boolean ascending) {
        this.property = property;
        this.ascending = ascending;
    }
}
