package jp.velvaro.mdviewer.data.migration;

import com.raizlabs.android.dbflow.sql.migration.UpdateTableMigration;

import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.Shelf;
import jp.velvaro.mdviewer.data.model.Shelf_Table;

import proguard.annotation.Keep;

@Keep
public class Migration3SecretShelf extends UpdateTableMigration<Shelf> {

    /**
     * Works on Shelf rows with shelfType 1 and the name from DB.getSecretShelfName(), then runs
     * the parent's onPreMigrate().
     */
    public Migration3SecretShelf() {
        super(Shelf.class);
    }

    @Override
    public void onPreMigrate() {
        // Type 1 goes with the secret shelf name; Migration3NormalShelf uses type 0 with the
        // normal name.
        set(Shelf_Table.shelfName.is(DB.getSecretShelfName()))
                .where(Shelf_Table.shelfType.is(1));
        super.onPreMigrate();
    }
}
