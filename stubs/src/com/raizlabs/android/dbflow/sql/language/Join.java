package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

/**
 * Stand-in for DBFlow's Join: a joined table, its alias and its USING columns.
 */
public class Join<J, T> {

    public enum JoinType {
        INNER("INNER JOIN"),
        LEFT_OUTER("LEFT OUTER JOIN");

        final String query;

        JoinType(String query) {
            this.query = query;
        }
    }

    private final From<T> from;

    Join(From<T> from) {
        this.from = from;
    }

    /**
     * Appends an AS clause on each call, whereas DBFlow's Join replaces its single alias.
     */
    public Join<J, T> as(String alias) {
        from.sql.append(" AS `").append(alias).append("`");
        return this;
    }

    public From<T> using(IProperty... columns) {
        from.sql.append(" USING (");
        for (int i = 0; i < columns.length; i++) {
            from.sql.append(i == 0 ? "" : ", ").append(columns[i].getQuery());
        }
        from.sql.append(")");
        return from;
    }
}
