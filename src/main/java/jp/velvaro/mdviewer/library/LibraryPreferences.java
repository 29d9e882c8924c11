/*
 * Reads and writes four view settings in the private "library" preferences file. Every instance
 * shares that file. Setters use apply, so writes happen in the background, but later reads in this
 * process already see the new values. Defaults: shelf id 0, title mode off, grid layout, sort type
 * 0.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's view settings kept across runs: last shelf, grouping, layout and sort order.
 */
class LibraryPreferences {
    private SharedPreferences preferences;

    LibraryPreferences(Context context) {
        // The application context keeps the preferences from holding an activity alive.
        preferences = context.getApplicationContext().getSharedPreferences("library", Context.MODE_PRIVATE);
    }

    long getLastShelfId() { return preferences.getLong("LAST_SHELF_ID", 0); }

    void setLastShelfId(long shelfId) { preferences.edit().putLong("LAST_SHELF_ID", shelfId).apply(); }

    boolean isTitleMode() { return preferences.getBoolean("TITLE_MODE", false); }

    void setTitleMode(boolean titleMode) { preferences.edit().putBoolean("TITLE_MODE", titleMode).apply(); }

    boolean isListLayout() { return preferences.getBoolean("LIST_LAYOUT", false); }

    void setListLayout(boolean listLayout) { preferences.edit().putBoolean("LIST_LAYOUT", listLayout).apply(); }

    int getSortType() { return preferences.getInt("SORT_TYPE", 0); }

    void setSortType(int sortType) { preferences.edit().putInt("SORT_TYPE", sortType).apply(); }
}
