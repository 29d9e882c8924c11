package jp.velvaro.mdviewer.data.migration;

import com.raizlabs.android.dbflow.sql.migration.UpdateTableMigration;

import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.Shelf;
import jp.velvaro.mdviewer.data.model.Shelf_Table;

import proguard.annotation.Keep;

@Keep
public class Migration3NormalShelf extends UpdateTableMigration<Shelf> {

    /**
     * Works on Shelf rows with shelfType 0 and the name from DB.getShelfName(), then runs the
     * parent's onPreMigrate().
     */
    public Migration3NormalShelf() {
        super(Shelf.class);
    }

    @Override
    public void onPreMigrate() {
        // Type 0 goes with the normal shelf name; Migration3SecretShelf uses type 1 with the
        // secret shelf name.
        set(Shelf_Table.shelfName.is(DB.getShelfName()))
                .where(Shelf_Table.shelfType.is(0));
        super.onPreMigrate();
    }
}
