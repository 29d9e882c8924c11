/*
 * Registers the database's migrations and table adapters, and its name and version. Migrations are
 * added before adapters. Version 3 has two migrations, for the normal and the secret shelf.
 * Changing getDatabaseVersion or getDatabaseName changes which file is opened or which migrations
 * run on installed copies.
 */
package jp.velvaro.mdviewer.data;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;

import jp.velvaro.mdviewer.data.migration.Migration1;
import jp.velvaro.mdviewer.data.migration.Migration3NormalShelf;
import jp.velvaro.mdviewer.data.migration.Migration3SecretShelf;
import jp.velvaro.mdviewer.data.model.Author_Table;
import jp.velvaro.mdviewer.data.model.Book_Table;
import jp.velvaro.mdviewer.data.model.Bookmark_Table;
import jp.velvaro.mdviewer.data.model.Cache_Table;
import jp.velvaro.mdviewer.data.model.Highlight_Table;
import jp.velvaro.mdviewer.data.model.Publisher_Table;
import jp.velvaro.mdviewer.data.model.Right_Table;
import jp.velvaro.mdviewer.data.model.Series_Table;
import jp.velvaro.mdviewer.data.model.ShelfBook_Table;
import jp.velvaro.mdviewer.data.model.ShelfSeries_Table;
import jp.velvaro.mdviewer.data.model.Shelf_Table;
import jp.velvaro.mdviewer.data.model.UserBook_Table;
import jp.velvaro.mdviewer.data.model.User_Table;

/**
 * The app database, version 3, as DBFlow generates it: the 13 table adapters and the migrations
 * to versions 1 and 3.
 */
public final class AppDatabase_Database extends DatabaseDefinition {

    public AppDatabase_Database(DatabaseHolder holder) {
        // Runs when an installed database older than version 1 is upgraded.
        addMigration(1, new Migration1());
        // Two migrations share version 3. Both are kept and run in the order added, normal shelf
        // before secret shelf.
        addMigration(3, new Migration3NormalShelf());
        addMigration(3, new Migration3SecretShelf());
        addModelAdapter(new Author_Table(this), holder);
        addModelAdapter(new Book_Table(this), holder);
        // The Bookmark, Highlight, Shelf and UserBook adapters also take the holder, unlike the
        // rest.
        addModelAdapter(new Bookmark_Table(holder, this), holder);
        addModelAdapter(new Cache_Table(this), holder);
        addModelAdapter(new Highlight_Table(holder, this), holder);
        addModelAdapter(new Publisher_Table(this), holder);
        addModelAdapter(new Right_Table(this), holder);
        addModelAdapter(new Series_Table(this), holder);
        addModelAdapter(new Shelf_Table(holder, this), holder);
        addModelAdapter(new ShelfBook_Table(this), holder);
        addModelAdapter(new ShelfSeries_Table(this), holder);
        addModelAdapter(new User_Table(this), holder);
        addModelAdapter(new UserBook_Table(holder, this), holder);
    }

    @Override
    public String getDatabaseName() {
        // The file name. Renaming it opens a different, empty database instead of the existing
        // one.
        return "AppDatabase";
    }

    @Override
    public int getDatabaseVersion() {
        // Must be at least the highest migration key above, 3. Raising it with no matching
        // migration leaves nothing to run for the new version.
        return 3;
    }
}
