package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

/**
 * Stand-in for DBFlow's SQLOperator: a condition or assignment that writes itself into a
 * statement, its values as bound parameters.
 */
public interface SQLOperator {

    void appendConditionToQuery(StringBuilder sql, List<Object> args);
}
