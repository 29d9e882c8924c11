package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.List;

/**
 * Stand-in for DBFlow's From: the table part of a statement, with its aliases and joins.
 */
public class From<T> {

    final Class<T> table;
    final StringBuilder sql;
    final List<Object> args;

    From(Class<T> table, StringBuilder sql, List<Object> args) {
        this.table = table;
        this.sql = sql;
        this.args = args;
    }

    /**
     * Each call appends another AS clause to the SQL, whereas DBFlow's From replaces its one
     * alias.
     */
    public From<T> as(String alias) {
        sql.append(" AS `").append(alias).append("`");
        return this;
    }

    public <J> Join<J, T> join(Class<J> joinTable, Join.JoinType type) {
        sql.append(" ").append(type.query).append(" ").append(FlowManager.getTableName(joinTable));
        return new Join<>(this);
    }

    /** join with a sub-query */
    public Join<?, T> join(Where<?> subQuery, Join.JoinType type) {
        sql.append(" ").append(type.query).append(" (");
        subQuery.appendTo(sql, args);
        sql.append(")");
        return new Join<>(this);
    }

    public Where<T> where(SQLOperator... conditions) {
        Where<T> where = new Where<>(this);
        for (SQLOperator condition : conditions) {
            where.and(condition);
        }
        return where;
    }
}
