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

    public Where<T> and(SQLOperator condition) {
        sql.append(hasConditions ? " AND " : " WHERE ");
        hasConditions = true;
        condition.appendConditionToQuery(sql, args);
        return this;
    }

    public Where<T> groupBy(IProperty... properties) {
        sql.append(" GROUP BY ");
        for (int i = 0; i < properties.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(properties[i].getQuery());
        }
        return this;
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        sql.append(hasOrder ? ", " : " ORDER BY ").append(property.getQuery()).append(ascending ? " ASC" : " DESC");
        hasOrder = true;
        return this;
    }

    public Where<T> orderBy(OrderBy orderBy) {
        return orderBy(orderBy.property, orderBy.ascending);
    }

    @SuppressWarnings("unchecked")
    public List<T> queryList() {
        List<T> list = new ArrayList<>();
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
        try (FlowCursor cursor = getCursor()) {
            while (cursor.moveToNext()) {
                T model = adapter.newInstance();
                adapter.loadFromCursor(cursor, model);
                list.add(model);
            }
        }
        return list;
    }

    /** The first row, or null. */
    public T querySingle() {
        // Loads every row and keeps the first; DBFlow's querySingle adds LIMIT 1 to the query
        // instead.
        List<T> list = queryList();
        return list.isEmpty() ? null : list.get(0);
    }

    /** The number in the first column of the first row, 0 without rows. */
    public long count() {
        return count(FlowManager.getWritableDatabaseForTable(table));
    }

    private long count(DatabaseWrapper wrapper) {
        try (Cursor cursor = wrapper.rawQuery(sql.toString(), args)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    public boolean hasData(DatabaseWrapper wrapper) {
        return count(wrapper) > 0;
    }

    public boolean hasData() {
        return count() > 0;
    }

    public void execute() {
        execute(FlowManager.getWritableDatabaseForTable(table));
    }

    public void executeUpdateDelete() {
        // Returns no row count, unlike DBFlow's executeUpdateDelete, which returns the number of
        // rows changed.
        execute();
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
