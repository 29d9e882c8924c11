/*
 * Maps Highlight objects to the `Highlight` table for DBFlow, keyed by the text column
 * `highlight_id` rather than an auto-assigned id. The static properties name the eight columns for
 * queries, and the SQL getters and bind methods write the model's fields in that same column
 * order. loadFromCursor() reads them back. createdDate is stored as an INTEGER through the
 * DateConverter the constructor takes from the DatabaseHolder, and the CREATED_DATE property
 * reaches that same converter by looking up the registered adapter. Only the id of the linked
 * UserBook is stored in `user_book_id`.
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
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.Date;

public final class Highlight_Table extends ModelAdapter<Highlight> {
  public static final Property<String> HIGHLIGHT_ID = new Property<String>(Highlight.class, "highlight_id");

  public static final Property<Long> FORMAT = new Property<Long>(Highlight.class, "format");

  public static final Property<String> PAGE_ID = new Property<String>(Highlight.class, "page_id");

  public static final Property<String> TEXT = new Property<String>(Highlight.class, "text");

  public static final Property<String> COLOR = new Property<String>(Highlight.class, "color");

  public static final Property<String> MEMO = new Property<String>(Highlight.class, "memo");

  /**
   * The getter casts the adapter that FlowManager has registered for modelClass to Highlight_Table
   * and reads its dateConverter. It therefore works only for Highlight and only after this adapter
   * has been constructed.
   */
  public static final TypeConvertedProperty<Long, Date> CREATED_DATE = new TypeConvertedProperty<Long, Date>(Highlight.class,
    "created_date", true, new TypeConvertedProperty.TypeConverterGetter() {
    @Override
    public TypeConverter getTypeConverter(Class<?> modelClass) {
      return ((Highlight_Table)FlowManager.getModelAdapter(modelClass)).dateConverter;
    }
  });

  public static final Property<Long> USER_BOOK_ID = new Property<Long>(Highlight.class, "user_book_id");

  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{HIGHLIGHT_ID,FORMAT,PAGE_ID,TEXT,COLOR,MEMO,CREATED_DATE,USER_BOOK_ID};

  /**
   * Binding and loading share this converter, so a date written as a number is read back through
   * the same mapping.
   */
  private final DateConverter dateConverter;

  public Highlight_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // The cast requires the holder's converter for Date to be a DateConverter. Any other type
    // throws ClassCastException when the adapter is built.
    dateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<Highlight> getModelClass() {
    return Highlight.class;
  }

  @Override
  public final String getTableName() {
    return "`Highlight`";
  }

  @Override
  public final Highlight newInstance() {
    return new Highlight();
  }

  @Override
  public final String getCreationQuery() {
    // `highlight_id` is both PRIMARY KEY and NOT NULL ON CONFLICT FAIL, so inserting a Highlight
    // with a null highlightId fails. Deleting the referenced UserBook cascades to its highlights
    // while SQLite foreign-key enforcement is on.
    return "CREATE TABLE IF NOT EXISTS `Highlight`(`highlight_id` TEXT NOT NULL ON CONFLICT FAIL, `format` INTEGER, `page_id` TEXT, `text` TEXT, `color` TEXT, `memo` TEXT, `created_date` INTEGER, `user_book_id` INTEGER, PRIMARY KEY(`highlight_id`), FOREIGN KEY(`user_book_id`) REFERENCES "+ FlowManager.getTableName(UserBook.class) + "(`user_book_id`) ON UPDATE NO ACTION ON DELETE CASCADE);";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // There are eight placeholders, in ALL_COLUMN_PROPERTIES order, including the caller-supplied
    // highlight_id.
    return "INSERT INTO `Highlight`(`highlight_id`,`format`,`page_id`,`text`,`color`,`memo`,`created_date`,`user_book_id`) VALUES (?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // There are nine parameters: eight new values, then the old highlightId at 9 for WHERE.
    // bindToUpdateStatement() binds the same highlightId to 1 and 9, so an update never changes
    // the key.
    return "UPDATE `Highlight` SET `highlight_id`=?,`format`=?,`page_id`=?,`text`=?,`color`=?,`memo`=?,`created_date`=?,`user_book_id`=? WHERE `highlight_id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    // bindToDeleteStatement() fills the one parameter with highlightId.
    return "DELETE FROM `Highlight` WHERE `highlight_id`=?";
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Highlight model) {
    // Writes the same columns and values as bindToInsertStatement(), but into ContentValues keyed
    // by quoted column name.
    values.put("`highlight_id`", model.highlightId);
    values.put("`format`", model.format);
    values.put("`page_id`", model.pageId);
    values.put("`text`", model.text);
    values.put("`color`", model.color);
    values.put("`memo`", model.memo);
    // A null createdDate stays NULL in the column instead of being passed to the converter.
    values.put("`created_date`", model.createdDate != null ? dateConverter.getDBValue(model.createdDate) : null);
    if (model.userBook!= null) {
      values.put("`user_book_id`", model.userBook.userBookId);
    } else {
      values.putNull("`user_book_id`");
    }
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Highlight model) {
    statement.bindStringOrNull(1, model.highlightId);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Highlight model,
      int start) {
    // Writes positions start + 1 through start + 8. With start 0 these are exactly the eight
    // parameters of getCompiledStatementQuery().
    statement.bindStringOrNull(start + 1, model.highlightId);
    statement.bindNumberOrNull(start + 2, model.format);
    statement.bindStringOrNull(start + 3, model.pageId);
    statement.bindStringOrNull(start + 4, model.text);
    statement.bindStringOrNull(start + 5, model.color);
    statement.bindStringOrNull(start + 6, model.memo);
    // The date goes in as the converter's number, matching the INTEGER column type.
    statement.bindNumberOrNull(start + 7, model.createdDate != null ? dateConverter.getDBValue(model.createdDate) : null);
    // Only the UserBook's id is stored. A missing UserBook leaves `user_book_id` NULL.
    if (model.userBook!= null) {
      statement.bindLong(start + 8, model.userBook.userBookId);
    } else {
      statement.bindNull( start + 8);
    }
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Highlight model) {
    // Positions 1 to 8 repeat the insert order. Position 9 is the WHERE key.
    statement.bindStringOrNull(1, model.highlightId);
    statement.bindNumberOrNull(2, model.format);
    statement.bindStringOrNull(3, model.pageId);
    statement.bindStringOrNull(4, model.text);
    statement.bindStringOrNull(5, model.color);
    statement.bindStringOrNull(6, model.memo);
    statement.bindNumberOrNull(7, model.createdDate != null ? dateConverter.getDBValue(model.createdDate) : null);
    if (model.userBook!= null) {
      statement.bindLong(8, model.userBook.userBookId);
    } else {
      statement.bindNull( 8);
    }
    statement.bindStringOrNull(9, model.highlightId);
  }

  @Override
  public final boolean exists(Highlight model, DatabaseWrapper wrapper) {
    // There is no shortcut check before the count query, because a text key has no unsaved value
    // such as id 0.
    return SQLite.selectCountOf()
    .from(Highlight.class)
    .where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Highlight model) {
    OperatorGroup clause = OperatorGroup.clause();
    // Both exists() and the update and delete statements identify a row by highlightId alone.
    clause.and(HIGHLIGHT_ID.eq(model.highlightId));
    return clause;
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Highlight model) {
    model.highlightId = cursor.getStringOrDefault("highlight_id");
    // The explicit null default keeps a NULL or absent `format` as a null Long instead of 0.
    model.format = cursor.getLongOrDefault("format", null);
    model.pageId = cursor.getStringOrDefault("page_id");
    model.text = cursor.getStringOrDefault("text");
    model.color = cursor.getStringOrDefault("color");
    model.memo = cursor.getStringOrDefault("memo");
    // getColumnIndex() returns -1 when the query did not select `created_date`. That case and a
    // NULL value both go to the null branch.
    int index_CreatedDate = cursor.getColumnIndex("created_date");
    if (index_CreatedDate != -1 && !cursor.isNull(index_CreatedDate)) {
      model.createdDate = dateConverter.getModelValue(cursor.getLong(index_CreatedDate));
    } else {
      // The null case is still passed through the converter, so the converter decides what
      // createdDate becomes.
      model.createdDate = dateConverter.getModelValue(null);
    }
    int index_UserBookId = cursor.getColumnIndex("user_book_id");
    // The rebuilt UserBook carries only its id. Its other fields are not loaded here.
    if (index_UserBookId != -1 && !cursor.isNull(index_UserBookId)) {
      model.userBook = new UserBook();
      model.userBook.userBookId = cursor.getLong(index_UserBookId);
    } else {
      model.userBook = null;
    }
  }
}
