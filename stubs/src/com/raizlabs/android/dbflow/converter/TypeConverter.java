package com.raizlabs.android.dbflow.converter;

/**
 * Stand-in for DBFlow's TypeConverter: maps a model value to the value stored in its column.
 */
public abstract class TypeConverter<DataClass, ModelClass> {

    /** getDBValue */
    public abstract DataClass a(ModelClass model);

    /** getModelValue */
    public abstract ModelClass c(DataClass data);
}
