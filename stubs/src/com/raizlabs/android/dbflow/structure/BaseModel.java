package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Stand-in for DBFlow's BaseModel: a row that saves (insert or update) and deletes itself
 * through its table's adapter.
 */
public class BaseModel {

    @SuppressWarnings("unchecked")
    public boolean save() {
        ModelAdapter adapter = FlowManager.getModelAdapter(getClass());
        return adapter.createSingleModelSaver().save(adapter, this, FlowManager.getWritableDatabaseForTable(getClass()));
    }

    @SuppressWarnings("unchecked")
    public boolean delete() {
        ModelAdapter adapter = FlowManager.getModelAdapter(getClass());
        return adapter.createSingleModelSaver().delete(adapter, this, FlowManager.getWritableDatabaseForTable(getClass()));
    }
}
