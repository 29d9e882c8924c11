/*
 * Registers the Date type converter in the holder's shared map, then builds the app database and
 * hands it this holder.
 */
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.converter.DateConverter;

import java.util.Date;

import jp.velvaro.mdviewer.data.AppDatabase_Database;

/**
 * The app's database holder, as DBFlow generates it: the Date converter and the app database.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {

    public GeneratedDatabaseHolder() {
        // Put in before the database is built, so the map already holds the Date converter when
        // that constructor receives this holder.
        typeConverters.put(Date.class, new DateConverter());
        new AppDatabase_Database(this);
    }
}
