package com.raizlabs.android.dbflow.sql.language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for DBFlow's Operator: one comparison or assignment, such as `col`=? or `col` IN (...).
 */
public class Operator implements SQLOperator {

    private final String query;
    private final List<Object> args;

    public Operator(String query, List<Object> args) {
        this.query = query;
        this.args = args;
    }

    public Operator(String query, Object... args) {
        this(query, new ArrayList<>(Arrays.asList(args)));
    }

    @Override
    public void appendConditionToQuery(StringBuilder sql, List<Object> args) {
        sql.append(query);
        args.addAll(this.args);
    }
}
