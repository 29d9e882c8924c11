package com.raizlabs.android.dbflow.structure.database;

import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

/**
 * Stand-in for DBFlow's DatabaseStatement: a compiled SQLite statement with its bind calls.
 */
public class DatabaseStatement {

    private final SQLiteStatement statement;

    DatabaseStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    static void bind(SQLiteProgram program, int index, Object value) {
        if (value == null) {
            program.bindNull(index);
        } else if (value instanceof Double || value instanceof Float) {
            program.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            program.bindLong(index, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            program.bindLong(index, (Boolean) value ? 1 : 0);
        } else {
            program.bindString(index, value.toString());
        }
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindNumberOrNull(int index, Number value) {
        bind(statement, index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindStringOrNull(int index, String value) {
        bind(statement, index, value);
    }

    public long executeInsert() {
        try {
            return statement.executeInsert();
        } finally {
            // The statement is closed after one run, so it can't be bound and run again; DBFlow's
            // statement stays open until its close() is called.
            statement.close();
        }
    }

    public long executeUpdateDelete() {
        try {
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }
}
