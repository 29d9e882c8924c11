package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/**
 * Stand-in for DBFlow's ModelAdapter: the mapping of one model class to its table, written per
 * table by the *_Table classes.
 */
public abstract class ModelAdapter<T> {

    public ModelAdapter(DatabaseDefinition databaseDefinition) {
    }

    public Class<T> getModelClass() {
        // A method that a table class does not override throws UnsupportedOperationException here;
        // DBFlow's adapter has these generated per table or abstract.
        throw new UnsupportedOperationException("getModelClass");
    }

    public String getTableName() {
        throw new UnsupportedOperationException("getTableName");
    }

    public String getCreationQuery() {
        throw new UnsupportedOperationException("getCreationQuery");
    }

    public void loadFromCursor(FlowCursor cursor, T model) {
        throw new UnsupportedOperationException("loadFromCursor");
    }

    public T newInstance() {
        throw new UnsupportedOperationException("newInstance");
    }

    public void bindToInsertStatement(DatabaseStatement statement, T model, int start) {
        throw new UnsupportedOperationException("bindToInsertStatement");
    }

    public void bindToDeleteStatement(DatabaseStatement statement, T model) {
        throw new UnsupportedOperationException("bindToDeleteStatement");
    }

    public void bindToUpdateStatement(DatabaseStatement statement, T model) {
        throw new UnsupportedOperationException("bindToUpdateStatement");
    }

    public void bindToInsertValues(ContentValues values, T model) {
        throw new UnsupportedOperationException("bindToInsertValues");
    }

    public void bindToContentValues(ContentValues values, T model) {
        bindToInsertValues(values, model);
    }

    public void bindToStatement(DatabaseStatement statement, T model) {
        bindToInsertStatement(statement, model, 0);
    }

    public boolean exists(T model, DatabaseWrapper wrapper) {
        throw new UnsupportedOperationException("exists");
    }

    public OperatorGroup getPrimaryConditionClause(T model) {
        throw new UnsupportedOperationException("getPrimaryConditionClause");
    }

    public String getCompiledStatementQuery() {
        throw new UnsupportedOperationException("getCompiledStatementQuery");
    }

    public String getInsertStatementQuery() {
        // Unless overridden, inserts use the compiled-statement query; DBFlow's adapter has no
        // such default and generates its insert query apart from the compiled one.
        return getCompiledStatementQuery();
    }

    public String getUpdateStatementQuery() {
        throw new UnsupportedOperationException("getUpdateStatementQuery");
    }

    public String getDeleteStatementQuery() {
        throw new UnsupportedOperationException("getDeleteStatementQuery");
    }

    public ModelSaver<T> createSingleModelSaver() {
        return new ModelSaver<>();
    }

    public Number getAutoIncrementingId(T model) {
        throw new UnsupportedOperationException("getAutoIncrementingId");
    }

    public String getAutoIncrementingColumnName() {
        throw new UnsupportedOperationException("getAutoIncrementingColumnName");
    }

    public void updateAutoIncrement(T model, Number id) {}
}
