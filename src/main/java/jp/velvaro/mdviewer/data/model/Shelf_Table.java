/*
 * Maps Shelf objects to and from the Shelf SQLite table through DBFlow. The static Property
 * objects name the columns for building queries, and the adapter methods copy a model's fields
 * into statements or ContentValues and read them back from a cursor. A shelf's user is stored only
 * as its user_id string, and loading rebuilds a User that holds just that id. The Date field goes
 * through the DateConverter taken from the DatabaseHolder in the constructor, which every bind and
 * load method uses. Ids come from AUTOINCREMENT, and updateAutoIncrement stores the id that an
 * insert returns.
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

public final class Shelf_Table extends ModelAdapter<Shelf> {

  /**
   * Primary Key;
   */
  public static final Property<Long> shelfId = new Property<>(Shelf.class, "shelf_id");

  public static final Property<String> userId = new Property<>(Shelf.class, "user_id");

  public static final Property<String> shelfName = new Property<>(Shelf.class, "shelf_name");

  /**
   * Queries in User sort on this column in ascending order, so smaller positions come first.
   */
  public static final Property<Double> shelfPosition = new Property<>(Shelf.class, "shelf_position");

  public static final Property<Integer> shelfType = new Property<>(Shelf.class, "shelf_type");
  /**
   * A second name for the same Property object, so a condition built through either one targets
   * shelf_type.
   */
  public static final Property<Integer> type = shelfType;

  /**
   * created_date is stored as a Long and exposed as a Date. The getter looks this adapter up
   * through FlowManager when a query needs conversion and reuses its dateConverter, so the adapter
   * must already be constructed.
   */
  public static final TypeConvertedProperty<Long, Date> createdDate = new TypeConvertedProperty<>(Shelf.class, "created_date", true,
          new TypeConvertedProperty.TypeConverterGetter() {
            @Override
            public TypeConverter getTypeConverter(Class<?> dbType) {
              // The cast holds only if FlowManager maps dbType to this adapter class.
              return ((Shelf_Table) FlowManager.getModelAdapter(dbType)).dateConverter;
            }
          });

  /**
   * Listed in the same column order as the CREATE TABLE statement.
   */
  public static final IProperty[] allProperties = {shelfId, userId, shelfName, shelfPosition, shelfType, createdDate};

  /**
   * Set once in the constructor and shared by every Date read and write below and by the
   * createdDate property.
   */
  private final DateConverter dateConverter;

  public Shelf_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // The cast relies on the holder having a DateConverter registered for Date.
    dateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final void bindToContentValues(ContentValues values, Shelf model) {
    // This variant includes shelf_id. bindToInsertValues() leaves it out, so the id-less INSERT lets
    // AUTOINCREMENT pick the id.
    values.put("`shelf_id`", model.id);

    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Shelf model) {
    // Only the id is written, at position 1, matching the single placeholder of the DELETE.
    statement.bindLong(1, model.id);
  }

  /**
   * Positions are start+1 to start+5 in column order. With start 0 they fill 1 to 5 of the id-less
   * INSERT. With start 1 (from bindToStatement) they fill 2 to 6 of the INSERT with id.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Shelf model, int start) {
    // A shelf with no user writes NULL, which the user_id column accepts because it has no NOT
    // NULL constraint.
    if (model.user != null) {
      statement.bindStringOrNull(start + 1, model.user.userId);
    } else {
      statement.bindNull(start + 1);
    }

    statement.bindStringOrNull(start + 2, model.name);
    // Position and type are bound directly, with no null branch, unlike the object fields around
    // them.
    statement.bindDouble(start + 3, model.position);
    statement.bindLong(start + 4, model.type);
    // The updatedAt field is what fills the created_date column. The converter turns the Date into
    // a Long, and a null date binds NULL.
    statement.bindNumberOrNull(start + 5, model.updatedAt != null ? dateConverter.getDBValue(model.updatedAt) : null);
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Shelf model) {
    if (model.user != null) {
      values.put("`user_id`", model.user.userId);
    } else {
      values.putNull("`user_id`");
    }

    values.put("`shelf_name`", model.name);
    values.put("`shelf_position`", model.position);
    values.put("`shelf_type`", model.type);
    // The same conversion as the statement path, so ContentValues and statements store the same
    // number for one date.
    values.put("`created_date`", model.updatedAt != null ? dateConverter.getDBValue(model.updatedAt) : null);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Shelf model) {
    statement.bindLong(1, model.id);
    // Id at 1, the rest shifted by one: user_id at 2 through created_date at 6, six values for the
    // six placeholders of the INSERT with id.
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Shelf model) {
    // Position 1 fills the shelf_id in SET. The user_id to created_date values follow at 2 to 6,
    // in the order of getUpdateStatementQuery.
    statement.bindLong(1, model.id);
    if (model.user != null) {
      statement.bindStringOrNull(2, model.user.userId);
    } else {
      statement.bindNull(2);
    }

    statement.bindStringOrNull(3, model.name);
    statement.bindDouble(4, model.position);
    statement.bindLong(5, model.type);
    statement.bindNumberOrNull(6, model.updatedAt != null ? dateConverter.getDBValue(model.updatedAt) : null);

    // Position 7 feeds the WHERE of the UPDATE. Both 1 and 7 come from model.id, so an update never
    // changes the key.
    statement.bindLong(7, model.id);
  }

  @Override
  public final boolean exists(Shelf model, DatabaseWrapper wrapper) {
    // An id of 0 or below counts as unsaved without a query. For example, a fresh Shelf with id 0
    // returns false at once, so the saver inserts it.
    return model.id > 0 && SQLite.selectCountOf().from(Shelf.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final ModelSaver<Shelf> createSingleModelSaver() {
    // The auto-increment saver lets the id-less INSERT assign the key.
    return new AutoIncrementModelSaver<>();
  }

  @Override
  public final Number getAutoIncrementingId(Shelf model) {
    return model.id;
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Shelf model) {
    OperatorGroup clause = OperatorGroup.clause();
    // The single condition shelf_id = id. It serves exists() and identifies the row for update and
    // delete.
    clause.and(shelfId.eq(model.id));
    return clause;
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Shelf model) {
    // getLongOrDefault falls back to a default when the column is absent or NULL, instead of
    // throwing.
    model.id = cursor.getLongOrDefault("shelf_id");
    int index_user = cursor.getColumnIndex("user_id");
    // -1 means the column is not in this cursor's projection, so a partial select leaves user
    // null, just as a NULL value does.
    if (index_user != -1 && !cursor.isNull(index_user)) {
      model.user = new User();
      // The User gets only its id. Its other data needs a separate query.
      model.user.userId = cursor.getString(index_user);
    } else {
      model.user = null;
    }

    model.name = cursor.getStringOrDefault("shelf_name");
    model.position = cursor.getDoubleOrDefault("shelf_position");
    model.type = cursor.getIntOrDefault("shelf_type");
    int index_updatedAt = cursor.getColumnIndex("created_date");
    if (index_updatedAt != -1 && !cursor.isNull(index_updatedAt)) {
      // The stored created_date value becomes updatedAt on the model.
      model.updatedAt = dateConverter.getModelValue(cursor.getLong(index_updatedAt));
    } else {
      // A missing or NULL column still goes through the converter, passing null, instead of
      // keeping the field's old value.
      model.updatedAt = dateConverter.getModelValue(null);
    }
  }

  @Override
  public final Shelf newInstance() {
    return new Shelf();
  }

  @Override
  public final void updateAutoIncrement(Shelf model, Number id) {
    // Receives the row id from an insert, so the model can be updated or deleted by its key
    // afterward.
    model.id = id.longValue();
  }

  @Override
  public final String getCreationQuery() {
    // Deleting a User row removes its shelves, and changing its user_id rewrites theirs, through
    // the CASCADE clauses. The referenced table name is resolved through FlowManager when the
    // query is built.
    return "CREATE TABLE IF NOT EXISTS `Shelf`(`shelf_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ON CONFLICT FAIL, `user_id` TEXT, `shelf_name` TEXT, `shelf_position` REAL, `shelf_type` INTEGER, `created_date` INTEGER, FOREIGN KEY(`user_id`) REFERENCES " + FlowManager.getTableName(User.class) + "(`user_id`) ON UPDATE CASCADE ON DELETE CASCADE);";
  }

  @Override
  public final Class<Shelf> getModelClass() {
    return Shelf.class;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "shelf_id";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Six placeholders, filled by bindToStatement with the id first.
    return "INSERT INTO `Shelf`(`shelf_id`,`user_id`,`shelf_name`,`shelf_position`,`shelf_type`,`created_date`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getTableName() {
    return "`Shelf`";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Shelf` WHERE `shelf_id`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    // Five placeholders, filled by bindToInsertStatement with start 0.
    return "INSERT INTO `Shelf`(`user_id`,`shelf_name`,`shelf_position`,`shelf_type`,`created_date`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Seven placeholders, filled by bindToUpdateStatement, with the seventh used in the WHERE
    // clause.
    return "UPDATE `Shelf` SET `shelf_id`=?,`user_id`=?,`shelf_name`=?,`shelf_position`=?,`shelf_type`=?,`created_date`=? WHERE `shelf_id`=?";
  }
}
