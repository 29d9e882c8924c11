package com.raizlabs.android.dbflow.converter;

import java.util.Date;

/**
 * Stand-in for DBFlow's DateConverter: a Date is stored as its milliseconds, null as null.
 */
public class DateConverter extends TypeConverter<Long, Date> {

    @Override
    public Long getDBValue(Date model) {
        return model == null ? null : model.getTime();
    }

    @Override
    public Date getModelValue(Long data) {
        return data == null ? null : new Date(data);
    }
}
