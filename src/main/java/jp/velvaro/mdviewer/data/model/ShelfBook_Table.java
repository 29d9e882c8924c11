/*
 * DBFlow adapter that maps ShelfBook to the `ShelfBook` table, whose key shelf_book_id is
 * auto-incremented by SQLite. Inserts go through AutoIncrementModelSaver with
 * getInsertStatementQuery, which omits the id. The generated id is then written back through
 * updateAutoIncrement. The binders for the full-column statement and for content values put the id
 * first, then delegate to the insert binders. The shelf and user book are stored as their ids, and
 * the position as a REAL.
 */
package jp.velvaro.mdviewer.data.model;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class ShelfBook_Table extends ModelAdapter<ShelfBook> {
    /**
     * Primary key / Auto incremented
     **/
    public static final Property<Long> shelfBookId = new Property<>(ShelfBook.class, "shelf_book_id");
    /**
     * Alias of shelfBookId; both name the shelf_book_id column.
     */
    public static final Property<Long> id = shelfBookId;

    public static final Property<Long> shelfId = new Property<>(ShelfBook.class, "shelf_id");

    public static final Property<Long> userBookId = new Property<>(ShelfBook.class, "user_book_id");

    public static final Property<Double> bookPosition = new Property<>(ShelfBook.class, "book_position");
    public static final Property<Double> position = bookPosition;

    public final static IProperty[] allColumns = {shelfBookId, shelfId, userBookId, bookPosition};

    @Override
    public final Number getAutoIncrementingId(ShelfBook model) {
        // Gives the saver the model's id; a new ShelfBook starts at 0 until it is inserted or save
        // adopts an existing row's id.
        return model.id;
    }

    @Override
    public final String getAutoIncrementingColumnName() {
        return "shelf_book_id";
    }

    public ShelfBook_Table(DatabaseDefinition database_definition) {
        super(database_definition);
    }

    @Override
    public final Class<ShelfBook> getModelClass() {
        return ShelfBook.class;
    }

    @Override
    public final String getTableName() {
        return "`ShelfBook`";
    }

    @Override
    public final ShelfBook newInstance() {
        return new ShelfBook();
    }

    @Override
    public final void updateAutoIncrement(ShelfBook model, Number id) {
        // Receives the row id SQLite generated for an insert, so the model can later be updated or
        // deleted by id.
        model.id = id.longValue();
    }

    @Override
    public final ModelSaver<ShelfBook> createSingleModelSaver() {
        // This saver works with getInsertStatementQuery and updateAutoIncrement, so a new row's id
        // comes from SQLite rather than from the model.
        return new AutoIncrementModelSaver<>();
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement databaseStatement, ShelfBook model) {
        // Fills the single placeholder of getDeleteStatementQuery.
        databaseStatement.bindLong(1, model.id);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement databaseStatement, ShelfBook model, int start) {
        // Only the referenced ids are written; a missing shelf or user book is stored as NULL.
        if (model.shelf != null) {
            databaseStatement.bindLong(start + 1, model.shelf.id);
        } else {
            databaseStatement.bindNull(start + 1);
        }
        if (model.userBook != null) {
            databaseStatement.bindLong(start + 2, model.userBook.userBookId);
        } else {
            databaseStatement.bindNull(start + 2);
        }
        // The position is written as is, including 0.0; ShelfBook.save replaces an unset 0.0
        // before saving.
        databaseStatement.bindDouble(start + 3, model.position);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement databaseStatement, ShelfBook model) {
        databaseStatement.bindLong(1, model.id);
        if (model.shelf != null) {
            databaseStatement.bindLong(2, model.shelf.id);
        } else {
            databaseStatement.bindNull(2);
        }
        if (model.userBook != null) {
            databaseStatement.bindLong(3, model.userBook.userBookId);
        } else {
            databaseStatement.bindNull(3);
        }
        databaseStatement.bindDouble(4, model.position);
        // The fifth placeholder is the WHERE key; id fills both it and the SET at placeholder 1,
        // so the key itself stays the same.
        databaseStatement.bindLong(5, model.id);
    }

    @Override
    public final void bindToStatement(DatabaseStatement databaseStatement, ShelfBook model) {
        databaseStatement.bindLong(1, model.id);
        // start 1 shifts the other columns to placeholders 2 to 4, after the id at 1, which
        // matches getCompiledStatementQuery.
        bindToInsertStatement(databaseStatement, model, 1);
    }

    @Override
    public final void bindToContentValues(ContentValues values, ShelfBook model) {
        values.put("`shelf_book_id`", model.id);
        // Same columns as an insert plus the id, which bindToInsertValues leaves out so SQLite can
        // assign it.
        bindToInsertValues(values, model);
    }

    @Override
    public final void bindToInsertValues(ContentValues values, ShelfBook model) {
        if (model.shelf != null) {
            values.put("`shelf_id`", model.shelf.id);
        } else {
            values.putNull("`shelf_id`");
        }
        if (model.userBook != null) {
            values.put("`user_book_id`", model.userBook.userBookId);
        } else {
            values.putNull("`user_book_id`");
        }
        values.put("`book_position`", model.position);
    }

    @Override
    public final boolean exists(ShelfBook model, DatabaseWrapper wrapper) {
        // An id of 0 or below means the model was never inserted, so the count query is skipped
        // and the save inserts.
        return model.id > 0 && SQLite.selectCountOf()
                .from(ShelfBook.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(ShelfBook model) {
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(shelfBookId.eq(model.id));
        return clause;
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, ShelfBook model) {
        model.id = cursor.getLongOrDefault("shelf_book_id");
        // -1 means the cursor has no shelf_id column; in that case, or when the value is NULL, the
        // shelf reference is left null.
        final int index_shelfId = cursor.getColumnIndex("shelf_id");
        if (index_shelfId != -1 && !cursor.isNull(index_shelfId)) {
            // A stub holding only the shelf id; the shelf's other fields are not loaded.
            Shelf _shelf = new Shelf();
            model.shelf = _shelf;
            _shelf.id = cursor.getLong(index_shelfId);
        } else {
            model.shelf = null;
        }

        final int index_userBookId = cursor.getColumnIndex("user_book_id");
        if (index_userBookId != -1 && !cursor.isNull(index_userBookId)) {
            UserBook _userBook = new UserBook();
            model.userBook = _userBook;
            _userBook.userBookId = cursor.getLong(index_userBookId);
        } else {
            model.userBook = null;
        }

        model.position = cursor.getDoubleOrDefault("book_position");
    }

    @Override
    public final String getCreationQuery() {
        // Declares ON DELETE CASCADE, so deleting a shelf or a user book removes its ShelfBook
        // rows; shelf_id and user_book_id may themselves be NULL.
        return "CREATE TABLE IF NOT EXISTS `ShelfBook`(`shelf_book_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ON CONFLICT FAIL, `shelf_id` INTEGER, `user_book_id` INTEGER, `book_position` REAL, FOREIGN KEY(`shelf_id`) REFERENCES " + FlowManager.getTableName(Shelf.class) + "(`shelf_id`) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(`user_book_id`) REFERENCES " + FlowManager.getTableName(UserBook.class) + "(`user_book_id`) ON UPDATE NO ACTION ON DELETE CASCADE);";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // Includes the id column and is filled by bindToStatement.
        return "INSERT INTO `ShelfBook`(`shelf_book_id`,`shelf_id`,`user_book_id`,`book_position`) VALUES (?,?,?,?)";
    }

    @Override
    public final String getInsertStatementQuery() {
        // Omits shelf_book_id so SQLite assigns it; bindToInsertStatement fills it with start 0.
        return "INSERT INTO `ShelfBook`(`shelf_id`,`user_book_id`,`book_position`) VALUES (?,?,?)";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `ShelfBook` WHERE `shelf_book_id`=?";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `ShelfBook` SET `shelf_book_id`=?,`shelf_id`=?,`user_book_id`=?,`book_position`=? WHERE `shelf_book_id`=?";
    }
}
