package com.raizlabs.android.dbflow.converter;

/**
 * Stand-in for DBFlow's TypeConverter: maps a model value to the value stored in its column.
 */
public abstract class TypeConverter<DataClass, ModelClass> {

    public abstract DataClass getDBValue(ModelClass model);

    public abstract ModelClass getModelValue(DataClass data);
}
