package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.converter.TypeConverter;

/**
 * Stand-in for DBFlow's TypeConvertedProperty: a column whose model type goes through a
 * TypeConverter; here it is only sorted and aggregated on.
 */
public class TypeConvertedProperty<DataClass, ModelClass> extends Property<ModelClass> {

    public interface TypeConverterGetter {
        TypeConverter getTypeConverter(Class<?> modelClass);
    }

    public TypeConvertedProperty(Class<?> table, String column, boolean convertToDB, TypeConverterGetter getter) {
        // convertToDB and the getter are ignored; DBFlow's class takes the TypeConverter from the
        // getter to convert values in conditions.
        super(table, column);
    }
}
