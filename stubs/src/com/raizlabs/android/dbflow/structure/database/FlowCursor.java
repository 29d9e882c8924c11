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

    public String getStringOrDefault(String column) {
        int index = getColumnIndex(column);
        return has(index) ? getString(index) : null;
    }

    public int getIntOrDefault(String column) {
        int index = getColumnIndex(column);
        return has(index) ? getInt(index) : 0;
    }

    public long getLongOrDefault(String column) {
        return getLongOrDefault(column, 0L);
    }

    /** With the given default. */
    public Long getLongOrDefault(String column, Long defValue) {
        int index = getColumnIndex(column);
        return has(index) ? Long.valueOf(getLong(index)) : defValue;
    }

    public double getDoubleOrDefault(String column) {
        int index = getColumnIndex(column);
        return has(index) ? getDouble(index) : 0.0;
    }

    public boolean getBoolean(int index) {
        return getInt(index) == 1;
    }
}
