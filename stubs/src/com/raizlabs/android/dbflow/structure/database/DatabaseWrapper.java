package com.raizlabs.android.dbflow.structure.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Stand-in for DBFlow's DatabaseWrapper: an open SQLite database that runs statements with bound
 * values.
 */
public class DatabaseWrapper {

    private final SQLiteDatabase database;

    public DatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    public void execSQL(String sql, List<Object> args) {
        database.execSQL(sql, args.toArray());
    }

    public FlowCursor rawQuery(String sql, final List<Object> args) {
        // Binds each arg by its type through bind(); DBFlow's rawQuery takes only String selection
        // args.
        return new FlowCursor(database.rawQueryWithFactory((db, driver, editTable, query) -> {
            for (int i = 0; i < args.size(); i++) {
                DatabaseStatement.bind(query, i + 1, args.get(i));
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null));
    }

    public DatabaseStatement compileStatement(String sql) {
        return new DatabaseStatement(database.compileStatement(sql));
    }
}
