package com.raizlabs.android.dbflow.structure.database;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Stand-in for DBFlow's FlowCursor: reads a column by name, giving the default when the column is
 * missing from the result or NULL.
 */
public class FlowCursor extends CursorWrapper {

    public FlowCursor(Cursor cursor) {
        super(cursor);
    }

    private boolean has(int index) {
        return index != -1 && !isNull(index);
    }

    /** getStringOrDefault */
    public String t(String column) {
        int index = getColumnIndex(column);
        return has(index) ? getString(index) : null;
    }

    /** getIntOrDefault */
    public int j(String column) {
        int index = getColumnIndex(column);
        return has(index) ? getInt(index) : 0;
    }

    /** getLongOrDefault */
    public long n(String column) {
        return p(column, 0L);
    }

    /** getLongOrDefault with the given default */
    public Long p(String column, Long defValue) {
        int index = getColumnIndex(column);
        return has(index) ? Long.valueOf(getLong(index)) : defValue;
    }

    /** getDoubleOrDefault */
    public double f(String column) {
        int index = getColumnIndex(column);
        return has(index) ? getDouble(index) : 0.0;
    }

    /** getBoolean */
    public boolean d(int index) {
        return getInt(index) == 1;
    }

    public String getStringOrDefault(String column) {
        return t(column);
    }

    public long getLongOrDefault(String column) {
        return n(column);
    }

    public double getDoubleOrDefault(String column) {
        return f(column);
    }
}
