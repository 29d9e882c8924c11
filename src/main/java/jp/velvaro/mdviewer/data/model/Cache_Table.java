/*
 * Maps Cache objects to the `Cache` table for DBFlow: the static properties name the three columns
 * for queries, the SQL getters give the statements, the bind methods fill their parameters from
 * the model, and loadFromCursor() reads a row back. The row id is held in model.userBookId. It is
 * bound as `id` for insert, update and delete, compared in getPrimaryConditionClause(), and set by
 * updateAutoIncrement() after an insert. model.key fills `data`, and the linked UserBook
 * contributes only its userBookId to `user_book_id`.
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

public final class Cache_Table extends ModelAdapter<Cache> {
  /**
   * Primary Key
   */
  public static final Property<Long> ID = new Property<Long>(Cache.class, "id");

  public static final Property<String> DATA = new Property<String>(Cache.class, "data");

  public static final Property<Long> USER_BOOK_ID = new Property<Long>(Cache.class, "user_book_id");

  /**
   * Same column order as the CREATE and full INSERT statements below.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{ID,DATA,USER_BOOK_ID};

  public Cache_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Cache> getModelClass() {
    return Cache.class;
  }

  @Override
  public final String getTableName() {
    return "`Cache`";
  }

  @Override
  public final Cache newInstance() {
    return new Cache();
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final String getCreationQuery() {
    // `id` is assigned by SQLite. ON DELETE CASCADE removes cache rows when their UserBook row is
    // deleted, but SQLite applies it only while foreign-key enforcement is on.
    return "CREATE TABLE IF NOT EXISTS `Cache`(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ON CONFLICT FAIL, `data` TEXT, `user_book_id` INTEGER, FOREIGN KEY(`user_book_id`) REFERENCES "+ FlowManager.getTableName(UserBook.class) + "(`user_book_id`) ON UPDATE NO ACTION ON DELETE CASCADE);";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Used by bindToStatement(), which binds all three columns including `id`.
    return "INSERT INTO `Cache`(`id`,`data`,`user_book_id`) VALUES (?,?,?)";
  }

  @Override
  public final String getInsertStatementQuery() {
    // Leaves `id` out so the database picks it. updateAutoIncrement() then copies the new id into
    // model.userBookId.
    return "INSERT INTO `Cache`(`data`,`user_book_id`) VALUES (?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // There are four parameters: the new id at 1, data and user_book_id, then the old id at 4 for
    // WHERE. bindToUpdateStatement() binds userBookId to both 1 and 4.
    return "UPDATE `Cache` SET `id`=?,`data`=?,`user_book_id`=? WHERE `id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Cache` WHERE `id`=?";
  }

  @Override
  public final void bindToContentValues(ContentValues values, Cache model) {
    // bindToInsertValues() adds the other two columns, so both ContentValues paths share one
    // column list.
    values.put("`id`", model.userBookId);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Cache model) {
    // Fills `id`=? with model.userBookId, the same value getPrimaryConditionClause() matches.
    statement.bindLong(1, model.userBookId);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Cache model,
      int start) {
    // bindToStatement() passes start 1 after binding id at 1, so data goes to 2 and user_book_id
    // to 3. With
    // start 0 these fill parameters 1 and 2 of the INSERT without id.
    statement.bindStringOrNull(start + 1, model.key);
    // With no linked UserBook, `user_book_id` is stored as NULL, which the schema allows.
    if (model.userBook!= null) {
      statement.bindLong(start + 2, model.userBook.userBookId);
    } else {
      statement.bindNull( start + 2);
    }
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Cache model) {
    values.put("`data`", model.key);
    if (model.userBook!= null) {
      values.put("`user_book_id`", model.userBook.userBookId);
    } else {
      values.putNull("`user_book_id`");
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Cache model) {
    // Position 1 is `id`. Passing start 1 next shifts data and user_book_id to positions 2 and 3.
    statement.bindLong(1, model.userBookId);
    int start = 1;
    bindToInsertStatement(statement, model, start);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Cache model) {
    // Position 1 sets `id` to its current value and position 4 selects the row, so an update never
    // moves a row to another id.
    statement.bindLong(1, model.userBookId);
    statement.bindStringOrNull(2, model.key);
    if (model.userBook!= null) {
      statement.bindLong(3, model.userBook.userBookId);
    } else {
      statement.bindNull( 3);
    }
    statement.bindLong(4, model.userBookId);
  }

  @Override
  public final boolean exists(Cache model, DatabaseWrapper wrapper) {
    // An id of 0 or less counts as unsaved and returns false without a query. For example, a new
    // Cache with userBookId 0 gives false, while 5 runs a count on `id` = 5.
    return model.userBookId > 0 && SQLite.selectCountOf()
    .from(Cache.class)
    .where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Cache model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(ID.eq(model.userBookId));
    return clause;
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Cache model) {
    // A NULL or absent `id` falls back to the cursor's default instead of throwing.
    model.userBookId = cursor.getLongOrDefault("id");
    model.key = cursor.getStringOrDefault("data");
    // The rebuilt UserBook carries only its id, and getColumnIndex() gives -1 when the column is
    // not in the result.
    int index_UserBookId = cursor.getColumnIndex("user_book_id");
    if (index_UserBookId != -1 && !cursor.isNull(index_UserBookId)) {
      model.userBook = new UserBook();
      model.userBook.userBookId = cursor.getLong(index_UserBookId);
    } else {
      model.userBook = null;
    }
  }

  @Override
  public final void updateAutoIncrement(Cache model, Number id) {
    // Writing the new id back here is what lets later update, delete and exists() calls target the
    // inserted row.
    model.userBookId = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(Cache model) {
    return model.userBookId;
  }

  @Override
  public final ModelSaver<Cache> createSingleModelSaver() {
    // This saver works through getAutoIncrementingColumnName(), getAutoIncrementingId() and
    // updateAutoIncrement().
    return new AutoIncrementModelSaver<Cache>();
  }
}
