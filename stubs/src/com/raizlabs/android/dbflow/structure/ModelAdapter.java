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
 * table by the *_Table classes. Each member exists under its DBFlow name, which the framework
 * calls, and under the short name some tables override; the plain one calls the short one.
 */
public abstract class ModelAdapter<T> {

    public ModelAdapter(DatabaseDefinition databaseDefinition) {
    }

    public Class<T> getModelClass() {
        return o();
    }

    public Class<T> o() {
        throw new UnsupportedOperationException("getModelClass");
    }

    public String getTableName() {
        return d();
    }

    public String d() {
        throw new UnsupportedOperationException("getTableName");
    }

    public String getCreationQuery() {
        return b0();
    }

    public String b0() {
        throw new UnsupportedOperationException("getCreationQuery");
    }

    public void loadFromCursor(FlowCursor cursor, T model) {
        v(cursor, model);
    }

    public void v(FlowCursor cursor, T model) {
        throw new UnsupportedOperationException("loadFromCursor");
    }

    public T newInstance() {
        return y();
    }

    public T y() {
        throw new UnsupportedOperationException("newInstance");
    }

    public void bindToInsertStatement(DatabaseStatement statement, T model, int start) {
        i(statement, model, start);
    }

    public void i(DatabaseStatement statement, T model, int start) {
        throw new UnsupportedOperationException("bindToInsertStatement");
    }

    public void bindToDeleteStatement(DatabaseStatement statement, T model) {
        a(statement, model);
    }

    public void a(DatabaseStatement statement, T model) {
        throw new UnsupportedOperationException("bindToDeleteStatement");
    }

    public void bindToUpdateStatement(DatabaseStatement statement, T model) {
        h(statement, model);
    }

    public void h(DatabaseStatement statement, T model) {
        throw new UnsupportedOperationException("bindToUpdateStatement");
    }

    public void bindToInsertValues(ContentValues values, T model) {
        b(values, model);
    }

    public void b(ContentValues values, T model) {
        throw new UnsupportedOperationException("bindToInsertValues");
    }

    public void bindToContentValues(ContentValues values, T model) {
        z(values, model);
    }

    public void z(ContentValues values, T model) {
        bindToInsertValues(values, model);
    }

    public void bindToStatement(DatabaseStatement statement, T model) {
        B(statement, model);
    }

    public void B(DatabaseStatement statement, T model) {
        bindToInsertStatement(statement, model, 0);
    }

    public boolean exists(T model, DatabaseWrapper wrapper) {
        return m(model, wrapper);
    }

    public boolean m(T model, DatabaseWrapper wrapper) {
        throw new UnsupportedOperationException("exists");
    }

    public OperatorGroup getPrimaryConditionClause(T model) {
        return r(model);
    }

    public OperatorGroup r(T model) {
        throw new UnsupportedOperationException("getPrimaryConditionClause");
    }

    public String getCompiledStatementQuery() {
        return a0();
    }

    public String a0() {
        throw new UnsupportedOperationException("getCompiledStatementQuery");
    }

    public String getInsertStatementQuery() {
        return h0();
    }

    public String h0() {
        return getCompiledStatementQuery();
    }

    public String getUpdateStatementQuery() {
        return n0();
    }

    public String n0() {
        throw new UnsupportedOperationException("getUpdateStatementQuery");
    }

    public String getDeleteStatementQuery() {
        return e0();
    }

    public String e0() {
        throw new UnsupportedOperationException("getDeleteStatementQuery");
    }

    public ModelSaver<T> createSingleModelSaver() {
        return K();
    }

    public ModelSaver<T> K() {
        return new ModelSaver<>();
    }

    public Number getAutoIncrementingId(T model) {
        return Q(model);
    }

    public Number Q(T model) {
        throw new UnsupportedOperationException("getAutoIncrementingId");
    }

    public String getAutoIncrementingColumnName() {
        return P();
    }

    public String P() {
        throw new UnsupportedOperationException("getAutoIncrementingColumnName");
    }

    public void updateAutoIncrement(T model, Number id) {
        B0(model, id);
    }

    public void B0(T model, Number id) {}
}
