package com.raizlabs.android.dbflow.sql.saveable;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

/**
 * Stand-in for DBFlow's ModelSaver: save updates the row when it exists and inserts it otherwise.
 */
public class ModelSaver<T> {

    public boolean save(ModelAdapter<T> adapter, T model, DatabaseWrapper wrapper) {
        if (adapter.exists(model, wrapper)) {
            DatabaseStatement statement = wrapper.compileStatement(adapter.getUpdateStatementQuery());
            adapter.bindToUpdateStatement(statement, model);
            // An existing row whose update changes nothing gives false here; DBFlow's save then
            // tries an insert instead.
            return statement.executeUpdateDelete() != 0;
        }
        return insert(adapter, model, wrapper) > -1;
    }

    public long insert(ModelAdapter<T> adapter, T model, DatabaseWrapper wrapper) {
        DatabaseStatement statement = wrapper.compileStatement(adapter.getInsertStatementQuery());
        adapter.bindToInsertStatement(statement, model, 0);
        return statement.executeInsert();
    }

    public boolean delete(ModelAdapter<T> adapter, T model, DatabaseWrapper wrapper) {
        DatabaseStatement statement = wrapper.compileStatement(adapter.getDeleteStatementQuery());
        adapter.bindToDeleteStatement(statement, model);
        boolean deleted = statement.executeUpdateDelete() != 0;
        adapter.updateAutoIncrement(model, 0);
        return deleted;
    }
}
