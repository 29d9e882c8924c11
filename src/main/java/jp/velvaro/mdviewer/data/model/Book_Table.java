/*
 * Maps Book objects to rows of the Book table for DBFlow, with ten columns kept in one fixed order
 * across the Property list, the SQL strings and the bind methods. The series link is stored only
 * as series_id, a foreign key to the Series table, whose name FlowManager supplies at creation
 * time. Loading turns series_id into a bare Series holding just that id, and saving writes NULL
 * when series is null. book_id is the primary key and the only column used to match rows in
 * exists(), update and delete.
 */
package jp.velvaro.mdviewer.data.model;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/**
 * Model adapter mapping {@link Book} to the `Book` table.
 */
public final class Book_Table extends ModelAdapter<Book> {
  /**
   * Primary Key
   */
  public static final Property<String> bookIdProperty = new Property<>(Book.class, "book_id");
  /**
   * bookId, seriesId and sortOrder are second names for the same Property objects as their
   * ...Property fields; sortOrder points at book_number.
   */
  public static final Property<String> bookId = bookIdProperty;

  public static final Property<Integer> bookTypeProperty = new Property<Integer>(Book.class, "book_type");

  public static final Property<String> bookNameProperty = new Property<String>(Book.class, "book_name");

  public static final Property<String> bookKanaProperty = new Property<String>(Book.class, "book_kana");

  public static final Property<String> bookInformationProperty = new Property<String>(Book.class, "book_information");

  public static final Property<String> seriesIdProperty = new Property<String>(Book.class, "series_id");
  public static final Property<String> seriesId = seriesIdProperty;

  public static final Property<Integer> bookNumberProperty = new Property<Integer>(Book.class, "book_number");
  public static final Property<Integer> sortOrder = bookNumberProperty;

  public static final Property<String> bookPathProperty = new Property<String>(Book.class, "book_path");

  public static final Property<Long> bookSizeProperty = new Property<Long>(Book.class, "book_size");

  public static final Property<String> bookFormatProperty = new Property<String>(Book.class, "book_format");

  /**
   * The ten columns appear in table order, which the INSERT, the UPDATE SET list and positions 1
   * to 10 of both bind methods follow.
   */
  public static final IProperty[] allColumns = new IProperty[] {bookIdProperty,bookTypeProperty,bookNameProperty,bookKanaProperty,bookInformationProperty,seriesIdProperty,bookNumberProperty,bookPathProperty,bookSizeProperty,bookFormatProperty};

  public Book_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Book> getModelClass() {
    return Book.class;
  }

  @Override
  public final String getTableName() {
    return "`Book`";
  }

  @Override
  public final String getCreationQuery() {
    // series_id has NO ACTION on update and delete, so changing or removing a Series row neither
    // changes nor removes its books; a null book_id fails through ON CONFLICT FAIL.
    return "CREATE TABLE IF NOT EXISTS `Book`(`book_id` TEXT NOT NULL ON CONFLICT FAIL, `book_type` INTEGER, `book_name` TEXT, `book_kana` TEXT, `book_information` TEXT, `series_id` TEXT, `book_number` INTEGER, `book_path` TEXT, `book_size` INTEGER, `book_format` TEXT, PRIMARY KEY(`book_id`), FOREIGN KEY(`series_id`) REFERENCES " + FlowManager.getTableName(Series.class) + "(`series_id`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final void loadFromCursor(FlowCursor flowCursor, Book model) {
    model.bookId = flowCursor.getStringOrDefault("book_id");
    // Int and long columns that are missing or NULL read as 0, and strings read as null.
    model.bookType = flowCursor.getIntOrDefault("book_type");
    model.bookName = flowCursor.getStringOrDefault("book_name");
    model.bookKana = flowCursor.getStringOrDefault("book_kana");
    model.bookInformation = flowCursor.getStringOrDefault("book_information");
    // series_id is read by index so that NULL can be told apart. NULL or an absent column leaves
    // series null; otherwise a new Series holding only seriesId is made, with no other field
    // loaded.
    int index_series = flowCursor.getColumnIndex("series_id");
    if(index_series != -1 && !flowCursor.isNull(index_series)) {
      model.series = new Series();
      model.series.seriesId = flowCursor.getString(index_series);
    } else {
      model.series = null;
    }
    model.bookNumber = flowCursor.getIntOrDefault("book_number");
    model.bookPath = flowCursor.getStringOrDefault("book_path");
    model.bookSize = flowCursor.getLongOrDefault("book_size");
    model.bookFormat = flowCursor.getStringOrDefault("book_format");
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement, Book model,
      int start) {
    // Positions 1 to 10 follow the column order of the INSERT, shifted by start; series_id must
    // stay at 6.
    databaseStatement.bindStringOrNull(1 + start, model.bookId);
    // The int fields bookType and bookNumber are bound as longs, so a book writes a number, 0 when
    // unset, and never NULL.
    databaseStatement.bindLong(2 + start, model.bookType);
    databaseStatement.bindStringOrNull(3 + start, model.bookName);
    databaseStatement.bindStringOrNull(4 + start, model.bookKana);
    databaseStatement.bindStringOrNull(5 + start, model.bookInformation);
    // With no series, position 6 gets no id, matching the putNull for series_id in
    // bindToInsertValues().
    if (model.series != null) {
      databaseStatement.bindStringOrNull(6 + start, model.series.seriesId);
    } else {
      databaseStatement.bindNull(6 + start);
    }
    databaseStatement.bindLong(7 + start, model.bookNumber);
    databaseStatement.bindStringOrNull(8 + start, model.bookPath);
    databaseStatement.bindLong(9 + start, model.bookSize);
    databaseStatement.bindStringOrNull(10 + start, model.bookFormat);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement databaseStatement, Book model) {
    databaseStatement.bindStringOrNull(1, model.bookId);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement, Book model) {
    // Positions 1 to 10 mirror the SET list with book_id included, and series gets the same null
    // handling as in the INSERT.
    databaseStatement.bindStringOrNull(1, model.bookId);
    databaseStatement.bindLong(2, model.bookType);
    databaseStatement.bindStringOrNull(3, model.bookName);
    databaseStatement.bindStringOrNull(4, model.bookKana);
    databaseStatement.bindStringOrNull(5, model.bookInformation);
    if (model.series != null) {
      databaseStatement.bindStringOrNull(6, model.series.seriesId);
    } else {
      databaseStatement.bindNull(6);
    }
    databaseStatement.bindLong(7, model.bookNumber);
    databaseStatement.bindStringOrNull(8, model.bookPath);
    databaseStatement.bindLong(9, model.bookSize);
    databaseStatement.bindStringOrNull(10, model.bookFormat);
    // Position 11 is the WHERE placeholder of the UPDATE, so the row is matched by the model's current
    // bookId.
    databaseStatement.bindStringOrNull(11, model.bookId);
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, Book model) {
    // Same ten columns as the statements; a missing series writes an explicit NULL for series_id.
    contentValues.put("`book_id`", model.bookId);
    contentValues.put("`book_type`", model.bookType);
    contentValues.put("`book_name`", model.bookName);
    contentValues.put("`book_kana`", model.bookKana);
    contentValues.put("`book_information`", model.bookInformation);
    if (model.series != null) {
      contentValues.put("`series_id`", model.series.seriesId);
    } else {
      contentValues.putNull("`series_id`");
    }
    contentValues.put("`book_number`", model.bookNumber);
    contentValues.put("`book_path`", model.bookPath);
    contentValues.put("`book_size`", model.bookSize);
    contentValues.put("`book_format`", model.bookFormat);
  }

  @Override
  public final Book newInstance() {
    return new Book();
  }

  @Override
  public final boolean exists(Book model, DatabaseWrapper wrapper) {
    // The existence check matches on book_id alone, through getPrimaryConditionClause().
    return SQLite.selectCountOf().from(Book.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Book model) {
    // Only book_id goes into the clause; series and the other fields play no part in matching.
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(bookIdProperty.eq(model.bookId));
    return clause;
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Because WHERE uses the bound book_id, changing bookId on a loaded book and then updating
    // looks for the new id, not the stored one.
    return "UPDATE `Book` SET `book_id`=?,`book_type`=?,`book_name`=?,`book_kana`=?,`book_information`=?,`series_id`=?,`book_number`=?,`book_path`=?,`book_size`=?,`book_format`=? WHERE `book_id`=?";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // book_id is inserted from the model, so it must be set before saving; Book.create() sets it
    // from its argument.
    return "INSERT INTO `Book`(`book_id`,`book_type`,`book_name`,`book_kana`,`book_information`,`series_id`,`book_number`,`book_path`,`book_size`,`book_format`) VALUES (?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    // Deletes by book_id alone, which bindToDeleteStatement() binds at position 1.
    return "DELETE FROM `Book` WHERE `book_id`=?";
  }
}
