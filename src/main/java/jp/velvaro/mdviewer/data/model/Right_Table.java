/*
 * Maps Right objects to the `Right` table for DBFlow. It persists encodedKey, encodedExpiration
 * and the linked UserBook's id as `key`, `expiration` and `user_book_id`, and the bind methods
 * read only those encoded fields, not the plain ones. The row id lives in model.id. It is bound
 * for update and delete, used by getPrimaryConditionClause() and exists(), and set by
 * updateAutoIncrement() after an insert. createSingleModelSaver() returns an
 * AutoIncrementModelSaver, which works through those id methods.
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

public final class Right_Table extends ModelAdapter<Right> {
  /**
   * Compared with model.id in getPrimaryConditionClause().
   */
  public static final Property<Long> ID = new Property<Long>(Right.class, "id");

  public static final Property<String> KEY = new Property<String>(Right.class, "key");

  public static final Property<String> EXPIRATION = new Property<String>(Right.class, "expiration");

  public static final Property<Long> USER_BOOK_ID = new Property<Long>(Right.class, "user_book_id");

  /**
   * Same order as the columns in the CREATE and full INSERT statements.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{ID,KEY,EXPIRATION,USER_BOOK_ID};

  public Right_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Right> getModelClass() {
    return Right.class;
  }

  @Override
  public final String getTableName() {
    return "`Right`";
  }

  @Override
  public final Right newInstance() {
    return new Right();
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final String getCreationQuery() {
    // `id` is assigned by SQLite. Deleting the referenced UserBook removes its rights while SQLite
    // foreign-key enforcement is on.
    return "CREATE TABLE IF NOT EXISTS `Right`(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ON CONFLICT FAIL, `key` TEXT, `expiration` TEXT, `user_book_id` INTEGER, FOREIGN KEY(`user_book_id`) REFERENCES "+ FlowManager.getTableName(UserBook.class) + "(`user_book_id`) ON UPDATE NO ACTION ON DELETE CASCADE);";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Used by bindToStatement(), which binds `id` at 1 and the other three columns after it.
    return "INSERT INTO `Right`(`id`,`key`,`expiration`,`user_book_id`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getInsertStatementQuery() {
    // `id` is left out so the database assigns it. updateAutoIncrement() writes the id
    // into model.id.
    return "INSERT INTO `Right`(`key`,`expiration`,`user_book_id`) VALUES (?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // There are five parameters. bindToUpdateStatement() binds model.id to both 1 and 5, so an
    // update keeps the row's id.
    return "UPDATE `Right` SET `id`=?,`key`=?,`expiration`=?,`user_book_id`=? WHERE `id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    // bindToDeleteStatement() fills the one parameter with model.id.
    return "DELETE FROM `Right` WHERE `id`=?";
  }

  @Override
  public final void bindToContentValues(ContentValues values, Right model) {
    // The id is put first, and then bindToInsertValues() adds the remaining columns, so both
    // paths share one column list.
    values.put("`id`", model.id);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Right model) {
    statement.bindLong(1, model.id);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Right model,
      int start) {
    // bindToStatement() passes start 1 after binding id at 1, which fills positions 2 to 4. With
    // start 0, these
    // fill the three parameters of the INSERT without id.
    statement.bindStringOrNull(start + 1, model.encodedKey);
    statement.bindStringOrNull(start + 2, model.encodedExpiration);
    // Only the UserBook's id is stored. A missing UserBook gives NULL.
    if (model.userBook!= null) {
      statement.bindLong(start + 3, model.userBook.userBookId);
    } else {
      statement.bindNull( start + 3);
    }
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Right model) {
    values.put("`key`", model.encodedKey);
    values.put("`expiration`", model.encodedExpiration);
    if (model.userBook!= null) {
      values.put("`user_book_id`", model.userBook.userBookId);
    } else {
      values.putNull("`user_book_id`");
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Right model) {
    // Position 1 is `id`. Passing start 1 next shifts the three remaining columns to positions 2
    // to 4.
    statement.bindLong(1, model.id);
    int start = 1;
    bindToInsertStatement(statement, model, start);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Right model) {
    // Positions 1 to 4 follow the column order, and position 5 is the WHERE key.
    statement.bindLong(1, model.id);
    statement.bindStringOrNull(2, model.encodedKey);
    statement.bindStringOrNull(3, model.encodedExpiration);
    if (model.userBook!= null) {
      statement.bindLong(4, model.userBook.userBookId);
    } else {
      statement.bindNull( 4);
    }
    statement.bindLong(5, model.id);
  }

  @Override
  public final boolean exists(Right model, DatabaseWrapper wrapper) {
    // An id of 0 or less counts as unsaved and returns false without a query. A new Right with id
    // 0 gives false, while id 3 runs a count on `id` = 3.
    return model.id > 0 && SQLite.selectCountOf()
    .from(Right.class)
    .where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Right model) {
    OperatorGroup clause = OperatorGroup.clause();
    // Used by exists() and matches the WHERE clause of the update and delete statements.
    clause.and(ID.eq(model.id));
    return clause;
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Right model) {
    // Only the encoded text is loaded. Right's getters decrypt it later on demand.
    model.id = cursor.getLongOrDefault("id");
    model.encodedKey = cursor.getStringOrDefault("key");
    model.encodedExpiration = cursor.getStringOrDefault("expiration");
    // The rebuilt UserBook carries only its id, and getColumnIndex() gives -1 when the query did
    // not select the column.
    int index_UserBookId = cursor.getColumnIndex("user_book_id");
    if (index_UserBookId != -1 && !cursor.isNull(index_UserBookId)) {
      model.userBook = new UserBook();
      model.userBook.userBookId = cursor.getLong(index_UserBookId);
    } else {
      model.userBook = null;
    }
  }

  @Override
  public final void updateAutoIncrement(Right model, Number id) {
    // Storing the id here lets later update, delete and exists() calls find the inserted row.
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(Right model) {
    // AutoIncrementModelSaver reads the current id through this method.
    return model.id;
  }

  @Override
  public final ModelSaver<Right> createSingleModelSaver() {
    // This saver works with getAutoIncrementingColumnName(), getAutoIncrementingId() and
    // updateAutoIncrement().
    return new AutoIncrementModelSaver<Right>();
  }
}
