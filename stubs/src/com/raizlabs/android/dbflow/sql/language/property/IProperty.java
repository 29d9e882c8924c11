package com.raizlabs.android.dbflow.sql.language.property;

/**
 * Stand-in for DBFlow's IProperty: a column of a statement.
 */
public interface IProperty {

    /** The column as conditions, USING, GROUP BY and ORDER BY name it. */
    String getQuery();

    /** The column as the SELECT list names it, with its alias. */
    String getDefinition();
}
