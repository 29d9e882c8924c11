/*
 * Links a Series to a Shelf with an ordering position, in the same way ShelfBook links user books.
 * save reuses the id and position of any existing row for the same shelf and series. It then gives
 * an unset position the next slot after the shelf's highest, so repeated saves for one pair share
 * a row id.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;

public class ShelfSeries extends BaseModel {
    long id;

    public double position;

    Shelf shelf;
    public Series series;

    // create

    public static ShelfSeries create(long shelfId, String seriesId) {
        ShelfSeries shelfSeries = new ShelfSeries();

        shelfSeries.shelf = new Shelf();
        // Only ids are set; the related objects are stubs.
        shelfSeries.shelf.id = shelfId;

        shelfSeries.series = new Series();
        shelfSeries.series.seriesId = seriesId;

        shelfSeries.save();
        return shelfSeries;
    }

    public static ShelfSeries createWith(Shelf shelf, Series series) {
        // Passes only the ids, so the given objects are neither stored nor changed.
        return create(shelf.id, series.seriesId);
    }

    // private

    private static double findMaxPosition(long shelfId) {
        // SQLite returns the bare position column from the row holding the maximum; for example,
        // positions 1.0 and 4.0 give 4.0, and the new entry gets 5.0.
        ShelfSeries shelfSeries = (ShelfSeries)SQLite.select(ShelfSeries_Table.seriesPosition, Method.max(ShelfSeries_Table.seriesPosition))
                .from(ShelfSeries.class)
                .where(ShelfSeries_Table.shelfId.is(shelfId))
                .querySingle();

        return shelfSeries.position;
    }

    // overrides

    @Override
    public boolean save() {
        // Has to run before super.save, because taking the existing row's id makes the library
        // update that row rather than add a duplicate pairing.
        ShelfSeries result = new Select()
                .from(ShelfSeries.class)
                .where(ShelfSeries_Table.shelfId.is(getShelfId()))
                .and(ShelfSeries_Table.seriesId.is(getSeriesId()))
                .querySingle();
        if (result != null) {
            this.id = result.id;
            // A nonzero position set by the caller takes precedence over the stored one.
            if (this.position == 0.0) this.position = result.position;
        }

        // if it's first, then position is 1.0
        if (position == 0.0) position = findMaxPosition(getShelfId()) + 1.0;

        return super.save();
    }

    // public

    public String getSeriesId() {
        return series.seriesId;
    }

    public long getShelfId() {
        return shelf.id;
    }
}
