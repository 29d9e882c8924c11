package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Stand-in for DBFlow's BaseModel: a row that saves (insert or update) and deletes itself
 * through its table's adapter.
 */
public class BaseModel {

    /** save */
    public boolean b() {
        return save();
    }

    @SuppressWarnings("unchecked")
    public boolean save() {
        ModelAdapter adapter = FlowManager.g(getClass());
        return adapter.createSingleModelSaver().save(adapter, this, FlowManager.getWritableDatabaseForTable(getClass()));
    }

    /** delete */
    @SuppressWarnings("unchecked")
    public boolean d() {
        ModelAdapter adapter = FlowManager.g(getClass());
        return adapter.createSingleModelSaver().delete(adapter, this, FlowManager.getWritableDatabaseForTable(getClass()));
    }
}
