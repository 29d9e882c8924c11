package com.raizlabs.android.dbflow.sql.saveable;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * Stand-in for DBFlow's AutoIncrementModelSaver: a row without an id gets one from SQLite, which
 * is stored back into the model.
 */
public class AutoIncrementModelSaver<T> extends ModelSaver<T> {

    @Override
    public long insert(ModelAdapter<T> adapter, T model, DatabaseWrapper wrapper) {
        Number id = adapter.getAutoIncrementingId(model);
        long rowId;
        if (id != null && id.longValue() > 0) {
            DatabaseStatement statement = wrapper.compileStatement(adapter.getCompiledStatementQuery());
            adapter.bindToStatement(statement, model);
            rowId = statement.executeInsert();
        } else {
            rowId = super.insert(adapter, model, wrapper);
        }
        // Runs even for a failed insert (-1); DBFlow's saver stores the id only when it is above
        // -1.
        adapter.updateAutoIncrement(model, rowId);
        return rowId;
    }
}
