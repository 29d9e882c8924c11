package com.raizlabs.android.dbflow.converter;

import java.util.Date;

/**
 * Stand-in for DBFlow's DateConverter: a Date is stored as its milliseconds, null as null.
 */
public class DateConverter extends TypeConverter<Long, Date> {

    @Override
    public Long a(Date model) {
        return model == null ? null : model.getTime();
    }

    @Override
    public Date c(Long data) {
        return data == null ? null : new Date(data);
    }
}
