/*
 * Maps UserBook objects to and from the UserBook SQLite table through DBFlow. The static Property
 * objects name the columns for queries, and the adapter methods move the model's fields into
 * statements or ContentValues and back from a cursor. User and book are stored only as their id
 * strings, and loading rebuilds stub User and Book objects that hold just those ids. The Date
 * field goes through the DateConverter taken from the DatabaseHolder in the constructor. Keys come
 * from AUTOINCREMENT and are written back through updateAutoIncrement.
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

public final class UserBook_Table extends ModelAdapter<UserBook> {

  public static final Property<Long> userBookId = new Property<>(UserBook.class, "user_book_id");

  public static final Property<String> userId = new Property<>(UserBook.class, "user_id");

  public static final Property<String> bookId = new Property<>(UserBook.class, "book_id");

  /**
   * created_date is stored as a Long and exposed as a Date. The getter looks this adapter up
   * through FlowManager to reuse its dateConverter, so the adapter must already exist when such a
   * query is built.
   */
  public static final TypeConvertedProperty<Long, Date> createdDate = new TypeConvertedProperty<>(UserBook.class, "created_date", true,
          new TypeConvertedProperty.TypeConverterGetter() {
            @Override
            public TypeConverter getTypeConverter(Class<?> dbType) {
              // The cast holds only if FlowManager maps dbType to this adapter class.
              return ((UserBook_Table) FlowManager.getModelAdapter(dbType)).dateConverter;
            }
          });
  /**
   * The same Property object as createdDate under a second name, so both build conditions on
   * created_date.
   */
  public static final TypeConvertedProperty<Long, Date> addedAt = createdDate;

  /**
   * Listed in the same column order as the CREATE TABLE statement.
   */
  public static final IProperty[] allProperties = {userBookId, userId, bookId, createdDate};

  /**
   * Set once in the constructor and used by every Date conversion here and by the createdDate
   * property.
   */
  private final DateConverter dateConverter;

  public UserBook_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // The cast relies on the holder having a DateConverter registered for Date.
    dateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final void bindToContentValues(ContentValues values, UserBook model) {
    // This variant includes user_book_id. bindToInsertValues() leaves it out, for the id-less
    // INSERT.
    values.put("`user_book_id`", model.userBookId);

    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, UserBook model) {
    // Only the id is written, at position 1, for the single placeholder of the DELETE.
    statement.bindLong(1, model.userBookId);
  }

  /**
   * Positions are start+1 to start+3. With start 0 they fill 1 to 3 of the id-less INSERT. With start 1
   * (from bindToStatement) they fill 2 to 4 of the INSERT with id, after the id at 1.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, UserBook model, int start) {
    // A missing user writes NULL, which the user_id column accepts.
    if (model.user != null) {
      statement.bindStringOrNull(start + 1, model.user.userId);
    } else {
      statement.bindNull(start + 1);
    }

    // A missing book binds NULL in the same way, so either link can be absent from a row.
    if (model.book != null) {
      statement.bindStringOrNull(start + 2, model.book.bookId);
    } else {
      statement.bindNull(start + 2);
    }

    // The converter turns the Date into a Long, and a null date binds NULL.
    statement.bindNumberOrNull(start + 3, model.createdDate != null ? dateConverter.getDBValue(model.createdDate) : null);
  }

  @Override
  public final void bindToInsertValues(ContentValues values, UserBook model) {
    if (model.user != null) {
      values.put("`user_id`", model.user.userId);
    } else {
      values.putNull("`user_id`");
    }

    if (model.book != null) {
      values.put("`book_id`", model.book.bookId);
    } else {
      values.putNull("`book_id`");
    }

    // The same conversion as the statement path, so both ways of writing store the same number for
    // one date.
    values.put("`created_date`", model.createdDate != null ? dateConverter.getDBValue(model.createdDate) : null);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, UserBook model) {
    statement.bindLong(1, model.userBookId);
    // The id sits at 1 and the other columns shift to 2 through 4, filling the four placeholders
    // of getCompiledStatementQuery.
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, UserBook model) {
    // Position 1 fills user_book_id in SET, followed by user_id, book_id and created_date at 2 to
    // 4.
    statement.bindLong(1, model.userBookId);
    if (model.user != null) {
      statement.bindStringOrNull(2, model.user.userId);
    } else {
      statement.bindNull(2);
    }

    if (model.book != null) {
      statement.bindStringOrNull(3, model.book.bookId);
    } else {
      statement.bindNull(3);
    }

    statement.bindNumberOrNull(4, model.createdDate != null ? dateConverter.getDBValue(model.createdDate) : null);

    // Position 5 feeds the WHERE of the UPDATE. Both 1 and 5 come from userBookId, so an update never
    // changes the key.
    statement.bindLong(5, model.userBookId);
  }

  @Override
  public final boolean exists(UserBook model, DatabaseWrapper wrapper) {
    // An id of 0 or below counts as unsaved without a query, so a new link with id 0 goes straight
    // to insert.
    return model.userBookId > 0 && SQLite.selectCountOf().from(UserBook.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final ModelSaver<UserBook> createSingleModelSaver() {
    // The auto-increment saver lets the id-less INSERT assign user_book_id.
    return new AutoIncrementModelSaver<>();
  }

  @Override
  public final Number getAutoIncrementingId(UserBook model) {
    return model.userBookId;
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(UserBook model) {
    OperatorGroup clause = OperatorGroup.clause();
    // Matches on user_book_id alone. It serves exists() and identifies the row for update and
    // delete.
    clause.and(userBookId.eq(model.userBookId));
    return clause;
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, UserBook model) {
    // getLongOrDefault falls back to a default when the column is absent or NULL.
    model.userBookId = cursor.getLongOrDefault("user_book_id");
    int index_user = cursor.getColumnIndex("user_id");
    // -1 means the column is not in this cursor's projection. That case and a NULL value both
    // leave user null.
    if (index_user != -1 && !cursor.isNull(index_user)) {
      model.user = new User();
      // Only the id is filled in. Code that needs more must query User.
      model.user.userId = cursor.getString(index_user);
    } else {
      model.user = null;
    }

    int index_book = cursor.getColumnIndex("book_id");
    // The same rule applies to book_id. UserBook.loadBook() later replaces this stub with the
    // stored Book.
    if (index_book != -1 && !cursor.isNull(index_book)) {
      model.book = new Book();
      model.book.bookId = cursor.getString(index_book);
    } else {
      model.book = null;
    }

    int index_createdDate = cursor.getColumnIndex("created_date");
    if (index_createdDate != -1 && !cursor.isNull(index_createdDate)) {
      model.createdDate = dateConverter.getModelValue(cursor.getLong(index_createdDate));
    } else {
      // A missing or NULL column still goes through the converter, passing null, instead of
      // keeping the old value.
      model.createdDate = dateConverter.getModelValue(null);
    }
  }

  @Override
  public final UserBook newInstance() {
    return new UserBook();
  }

  @Override
  public final void updateAutoIncrement(UserBook model, Number id) {
    // Receives the row id from an insert. UserBook.getId() and the related-row queries depend on
    // it.
    model.userBookId = id.longValue();
  }

  @Override
  public final String getCreationQuery() {
    // Deleting a User or a Book removes its links. Changing a user_id updates the links, while a
    // changed book_id is not propagated (NO ACTION).
    return "CREATE TABLE IF NOT EXISTS `UserBook`(`user_book_id` INTEGER PRIMARY KEY AUTOINCREMENT, `user_id` TEXT, `book_id` TEXT, `created_date` INTEGER, FOREIGN KEY(`user_id`) REFERENCES " + FlowManager.getTableName(User.class) + "(`user_id`) ON UPDATE CASCADE ON DELETE CASCADE, FOREIGN KEY(`book_id`) REFERENCES " + FlowManager.getTableName(Book.class) + "(`book_id`) ON UPDATE NO ACTION ON DELETE CASCADE);";
  }

  @Override
  public final Class<UserBook> getModelClass() {
    return UserBook.class;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "user_book_id";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Four placeholders, filled by bindToStatement.
    return "INSERT INTO `UserBook`(`user_book_id`,`user_id`,`book_id`,`created_date`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getTableName() {
    return "`UserBook`";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `UserBook` WHERE `user_book_id`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    // Three placeholders, filled by bindToInsertStatement with start 0.
    return "INSERT INTO `UserBook`(`user_id`,`book_id`,`created_date`) VALUES (?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Five placeholders, filled by bindToUpdateStatement, with the last used in the WHERE clause.
    return "UPDATE `UserBook` SET `user_book_id`=?,`user_id`=?,`book_id`=?,`created_date`=? WHERE `user_book_id`=?";
  }
}
