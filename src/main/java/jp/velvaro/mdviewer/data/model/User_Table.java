/*
 * Maps User objects to the User table, whose single column user_id is both the primary key and the
 * only stored value. There is no auto-increment: the caller supplies the key. exists() always
 * queries, because no key value is treated as unsaved. Shelf and UserBook point at this key
 * through foreign keys with cascading deletes.
 */
package jp.velvaro.mdviewer.data.model;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class User_Table extends ModelAdapter<User> {

  /**
   * Primary Key;
   */
  public static final Property<String> userId = new Property<>(User.class, "user_id");

  public static final IProperty[] allProperties = {userId};

  public User_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, User model) {
    // Single placeholder, matching the DELETE. Shelf and UserBook rows declare ON DELETE
    // CASCADE against this key.
    statement.bindStringOrNull(1, model.userId);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, User model, int start) {
    // The only column, at start+1, which fills the single placeholder of getCompiledStatementQuery
    // when start is 0.
    statement.bindStringOrNull(start + 1, model.userId);
  }

  @Override
  public final void bindToInsertValues(ContentValues values, User model) {
    values.put("`user_id`", model.userId);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, User model) {
    // Sets user_id to its own value. The row keeps its key, since position 2 selects it by that
    // same value.
    statement.bindStringOrNull(1, model.userId);
    statement.bindStringOrNull(2, model.userId);
  }

  @Override
  public final boolean exists(User model, DatabaseWrapper wrapper) {
    // Always queries, even for a null userId, because there is no numeric id to short-circuit on.
    return SQLite.selectCountOf().from(User.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(User model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(userId.eq(model.userId));
    return clause;
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, User model) {
    // getStringOrDefault falls back to a default when the column is absent or NULL.
    model.userId = cursor.getStringOrDefault("user_id");
  }

  @Override
  public final User newInstance() {
    return new User();
  }

  @Override
  public final Class<User> getModelClass() {
    return User.class;
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `User`(`user_id`) VALUES (?)";
  }

  @Override
  public final String getCreationQuery() {
    // ON CONFLICT FAIL makes an insert or update with a NULL user_id fail the statement.
    return "CREATE TABLE IF NOT EXISTS `User`(`user_id` TEXT NOT NULL ON CONFLICT FAIL, PRIMARY KEY(`user_id`))";
  }

  @Override
  public final String getTableName() {
    return "`User`";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `User` WHERE `user_id`=?";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Two placeholders, both bound from userId by bindToUpdateStatement.
    return "UPDATE `User` SET `user_id`=? WHERE `user_id`=?";
  }
}
