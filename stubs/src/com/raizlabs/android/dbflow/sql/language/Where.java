package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DBFlow's Where: the conditions, grouping and order of a statement, and the calls
 * that run it. Rows come back as models of the statement's FROM table.
 */
public class Where<T> {

    private final Class<T> table;
    final StringBuilder sql;
    final List<Object> args;
    private boolean hasConditions;
    private boolean hasOrder;

    Where(From<T> from) {
        table = from.table;
        sql = from.sql;
        args = from.args;
    }

    /** and */
    public Where<T> y(SQLOperator condition) {
        sql.append(hasConditions ? " AND " : " WHERE ");
        hasConditions = true;
        condition.appendConditionToQuery(sql, args);
        return this;
    }

    public Where<T> and(SQLOperator condition) {
        return y(condition);
    }

    /** groupBy */
    public Where<T> A(IProperty... properties) {
        sql.append(" GROUP BY ");
        for (int i = 0; i < properties.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(properties[i].getQuery());
        }
        return this;
    }

    /** orderBy */
    public Where<T> D(IProperty property, boolean ascending) {
        sql.append(hasOrder ? ", " : " ORDER BY ").append(property.getQuery()).append(ascending ? " ASC" : " DESC");
        hasOrder = true;
        return this;
    }

    /** orderBy */
    public Where<T> C(OrderBy orderBy) {
        return D(orderBy.property, orderBy.ascending);
    }

    /** queryList */
    @SuppressWarnings("unchecked")
    public List<T> w() {
        List<T> list = new ArrayList<>();
        ModelAdapter<T> adapter = FlowManager.g(table);
        try (FlowCursor cursor = getCursor()) {
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                list.add(model);
            }
        }
        return list;
    }

    /** querySingle: the first row, or null */
    public T x() {
        List<T> list = w();
        return list.isEmpty() ? null : list.get(0);
    }

    public T querySingle() {
        return x();
    }

    /** count: the number in the first column of the first row, 0 without rows */
    public long e() {
        return count(FlowManager.getWritableDatabaseForTable(table));
    }

    private long count(DatabaseWrapper wrapper) {
        try (Cursor cursor = wrapper.rawQuery(sql.toString(), args)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /** hasData */
    public boolean l(DatabaseWrapper wrapper) {
        return count(wrapper) > 0;
    }

    public boolean hasData(DatabaseWrapper wrapper) {
        return l(wrapper);
    }

    public boolean hasData() {
        return e() > 0;
    }

    /** execute */
    public void g() {
        execute(FlowManager.getWritableDatabaseForTable(table));
    }

    /** executeUpdateDelete */
    public void m() {
        g();
    }

    public void execute(DatabaseWrapper wrapper) {
        wrapper.execSQL(sql.toString(), args);
    }

    /** Writes this statement into another one, as a sub-query. */
    public void appendTo(StringBuilder sql, List<Object> args) {
        sql.append(this.sql);
        args.addAll(this.args);
    }

    public FlowCursor getCursor() {
        return FlowManager.getWritableDatabaseForTable(table).rawQuery(sql.toString(), args);
    }
}
