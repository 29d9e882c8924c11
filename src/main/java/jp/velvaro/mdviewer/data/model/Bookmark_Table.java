/*
 * Maps Bookmark objects to the Bookmark table, whose AUTOINCREMENT id column is held in rowId.
 * There are two insert forms. getInsertStatementQuery() leaves id out so SQLite assigns one, bound
 * by bindToInsertStatement(). getCompiledStatementQuery() includes id and is bound by
 * bindToStatement(), which puts rowId first. After an insert the saver passes the new id to
 * updateAutoIncrement(), which stores it in rowId. createdDate is stored as a number through the
 * holder's DateConverter, and userBook is stored only as user_book_id, a foreign key to UserBook.
 */
package jp.velvaro.mdviewer.data.model;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.language.property.TypeConvertedProperty;
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.Date;

/**
 * Model adapter mapping {@link Bookmark} to the `Bookmark` table.
 */
public final class Bookmark_Table extends ModelAdapter<Bookmark> {
  /**
   * Primary Key
   */
  public static final Property<Long> rowIdProperty = new Property<>(Bookmark.class, "id");

  public static final Property<Long> pageIndexProperty = new Property<Long>(Bookmark.class, "page_index");

  public static final Property<String> pageIdProperty = new Property<String>(Bookmark.class, "page_id");

  /**
   * The column is named last while the model field is isLast; it holds 1 or 0.
   */
  public static final Property<Boolean> lastProperty = new Property<Boolean>(Bookmark.class, "last");

  /**
   * Stored as Long and used as Date. The getter looks up this table's adapter and returns its
   * dateConverter, the same converter the bind and load methods use.
   */
  public static final TypeConvertedProperty<Long, Date> createdDateProperty = new TypeConvertedProperty<>(Bookmark.class, "created_date", true, new TypeConvertedProperty.TypeConverterGetter() {
    @Override
    public TypeConverter getTypeConverter(Class<?> table) {
      return ((Bookmark_Table)FlowManager.getModelAdapter(table)).dateConverter;
    }
  });

  public static final Property<Long> userBookIdProperty = new Property<Long>(Bookmark.class, "user_book_id");

  /**
   * Column order matches the INSERT with id and the UPDATE SET list.
   */
  public static final IProperty[] allColumns = new IProperty[] {rowIdProperty,pageIndexProperty,pageIdProperty,lastProperty,createdDateProperty,userBookIdProperty};

  private final DateConverter dateConverter;

  public Bookmark_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // The cast throws ClassCastException if the holder's converter for Date is of another type.
    dateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<Bookmark> getModelClass() {
    return Bookmark.class;
  }

  @Override
  public final String getTableName() {
    return "`Bookmark`";
  }

  @Override
  public final String getCreationQuery() {
    // ON DELETE CASCADE lets SQLite delete a UserBook's bookmarks along with it, which SQLite does
    // only while foreign key enforcement is on for the connection.
    return "CREATE TABLE IF NOT EXISTS `Bookmark`(`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ON CONFLICT FAIL, `page_index` INTEGER, `page_id` TEXT, `last` INTEGER, `created_date` INTEGER, `user_book_id` INTEGER, FOREIGN KEY(`user_book_id`) REFERENCES " + FlowManager.getTableName(UserBook.class) + "(`user_book_id`) ON UPDATE NO ACTION ON DELETE CASCADE);";
  }

  @Override
  public final void loadFromCursor(FlowCursor flowCursor, Bookmark model) {
    // A missing or NULL id reads as 0, which exists() treats as never inserted.
    model.rowId = flowCursor.getLongOrDefault("id");
    // The null default keeps a NULL or missing page_index as null rather than 0.
    model.pageIndex = flowCursor.getLongOrDefault("page_index", null);
    model.pageId = flowCursor.getStringOrDefault("page_id");
    int index_last = flowCursor.getColumnIndex("last");
    // A NULL or missing last reads as false.
    if(index_last != -1 && !flowCursor.isNull(index_last)) {
      model.isLast = flowCursor.getBoolean(index_last);
    } else {
      model.isLast = false;
    }
    int index_createdDate = flowCursor.getColumnIndex("created_date");
    // A NULL or missing date is passed to the converter as null rather than read as 0.
    if(index_createdDate != -1 && !flowCursor.isNull(index_createdDate)) {
      model.createdDate = dateConverter.getModelValue(flowCursor.getLong(index_createdDate));
    } else {
      model.createdDate = dateConverter.getModelValue(null);
    }
    int index_userBookId = flowCursor.getColumnIndex("user_book_id");
    // A non-NULL user_book_id gives a new UserBook holding only that id, not a loaded row;
    // otherwise userBook is null.
    if(index_userBookId != -1 && !flowCursor.isNull(index_userBookId)) {
      model.userBook = new UserBook();
      model.userBook.userBookId = flowCursor.getLong(index_userBookId);
    } else {
      model.userBook = null;
    }
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement, Bookmark model,
      int start) {
    // Positions 1 to 5 leave out id and follow the id-less INSERT, so SQLite assigns the id.
    databaseStatement.bindNumberOrNull(1 + start, model.pageIndex);
    databaseStatement.bindStringOrNull(2 + start, model.pageId);
    // isLast is written as 1 or 0, which getBoolean in loadFromCursor reads back.
    databaseStatement.bindLong(3 + start, model.isLast ? 1L : 0L);
    Date date = model.createdDate;
    // A null createdDate is bound as NULL instead of being converted; Bookmark.save() sets it
    // before each save.
    databaseStatement.bindNumberOrNull(4 + start, date != null ? dateConverter.getDBValue(date) : null);
    if (model.userBook != null) {
      databaseStatement.bindLong(5 + start, model.userBook.userBookId);
    } else {
      databaseStatement.bindNull(5 + start);
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values, Bookmark model) {
    // id is added first, then every other column from bindToInsertValues().
    values.put("`id`", model.rowId);

    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement databaseStatement, Bookmark model) {
    databaseStatement.bindLong(1, model.rowId);
  }

  @Override
  public final void bindToStatement(DatabaseStatement databaseStatement, Bookmark model) {
    // rowId takes position 1, so bindToInsertStatement() is called with start 1 to shift the rest
    // to positions 2 to 6, as in the INSERT with id.
    databaseStatement.bindLong(1, model.rowId);
    bindToInsertStatement(databaseStatement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement, Bookmark model) {
    // Positions 1 to 6 follow the SET list with id first, using the same conversions and null
    // handling as the INSERT binds.
    databaseStatement.bindLong(1, model.rowId);
    databaseStatement.bindNumberOrNull(2, model.pageIndex);
    databaseStatement.bindStringOrNull(3, model.pageId);
    databaseStatement.bindLong(4, model.isLast ? 1L : 0L);
    Date date = model.createdDate;
    databaseStatement.bindNumberOrNull(5, date != null ? dateConverter.getDBValue(date) : null);
    if (model.userBook != null) {
      databaseStatement.bindLong(6, model.userBook.userBookId);
    } else {
      databaseStatement.bindNull(6);
    }
    // Position 7 is the WHERE placeholder of the UPDATE, so the row is matched by the model's current
    // rowId.
    databaseStatement.bindLong(7, model.rowId);
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, Bookmark model) {
    contentValues.put("`page_index`", model.pageIndex);
    contentValues.put("`page_id`", model.pageId);
    contentValues.put("`last`", model.isLast ? 1 : 0);
    Date date = model.createdDate;
    contentValues.put("`created_date`", date != null ? dateConverter.getDBValue(date) : null);
    if (model.userBook != null) {
      contentValues.put("`user_book_id`", model.userBook.userBookId);
    } else {
      contentValues.putNull("`user_book_id`");
    }
  }

  @Override
  public final ModelSaver<Bookmark> createSingleModelSaver() {
    // The saver used for auto-increment tables; after an insert it hands the new id to
    // updateAutoIncrement().
    return new AutoIncrementModelSaver<>();
  }

  @Override
  public final Number getAutoIncrementingId(Bookmark model) {
    // 0 on a new Bookmark, since neither constructor sets rowId.
    return model.rowId;
  }

  @Override
  public final Bookmark newInstance() {
    return new Bookmark();
  }

  @Override
  public final boolean exists(Bookmark model, DatabaseWrapper wrapper) {
    // A rowId of 0 or less returns false without running a query, so a bookmark that was never
    // inserted is not looked up.
    return model.rowId > 0 && SQLite.selectCountOf().from(Bookmark.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Bookmark model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(rowIdProperty.eq(model.rowId));
    return clause;
  }

  @Override
  public final void updateAutoIncrement(Bookmark UserBookmark, final Number newId) {
    // Stores the id SQLite assigned, so later update, delete and exists() calls match the new row.
    UserBookmark.rowId = newId.longValue();
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Because WHERE uses the bound rowId, an update on a bookmark whose rowId is 0 matches no
    // AUTOINCREMENT row, since those ids start at 1.
    return "UPDATE `Bookmark` SET `id`=?,`page_index`=?,`page_id`=?,`last`=?,`created_date`=?,`user_book_id`=? WHERE `id`=?";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Sends rowId as given, even 0, so SQLite stores that value as id rather than picking one.
    return "INSERT INTO `Bookmark`(`id`,`page_index`,`page_id`,`last`,`created_date`,`user_book_id`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Bookmark` WHERE `id`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    // Insert without id, so SQLite picks the next one; its five placeholders pair with positions 1
    // to 5 of bindToInsertStatement().
    return "INSERT INTO `Bookmark`(`page_index`,`page_id`,`last`,`created_date`,`user_book_id`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    // Must name the same column as rowIdProperty and the PRIMARY KEY in getCreationQuery().
    return "id";
  }
}
