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

/**
 * Maps User to `User`, with the single text column user_id as its key.
 */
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
  public final void a(DatabaseStatement statement, User model) {
    // Single placeholder, matching the DELETE in e0. Shelf and UserBook rows declare ON DELETE
    // CASCADE against this key.
    statement.g(1, model.userId);
  }

  @Override
  public final void i(DatabaseStatement statement, User model, int start) {
    statement.g(start + 1, model.userId);
  }

  @Override
  public final void b(ContentValues values, User model) {
    values.put("`user_id`", model.userId);
  }

  @Override
  public final void h(DatabaseStatement statement, User model) {
    // Position 1 is the new value and 2 the WHERE match. Both come from userId, so an update never
    // renames a user.
    statement.g(1, model.userId);
    statement.g(2, model.userId);
  }

  @Override
  public final boolean m(User model, DatabaseWrapper wrapper) {
    // There is no id guard like the numeric tables have. Existence is always a query on userId.
    return SQLite.c().b(User.class).z(r(model)).l(wrapper);
  }

  @Override
  public final OperatorGroup r(User model) {
    OperatorGroup clause = OperatorGroup.H();
    clause.F(userId.e(model.userId));
    return clause;
  }

  @Override
  public final void v(FlowCursor cursor, User model) {
    model.userId = cursor.t("user_id");
  }

  @Override
  public final User y() {
    return new User();
  }

  @Override
  public final Class<User> o() {
    return User.class;
  }

  @Override
  public final String a0() {
    return "INSERT INTO `User`(`user_id`) VALUES (?)";
  }

  @Override
  public final String b0() {
    // A null userId makes the insert fail (ON CONFLICT FAIL).
    return "CREATE TABLE IF NOT EXISTS `User`(`user_id` TEXT NOT NULL ON CONFLICT FAIL, PRIMARY KEY(`user_id`))";
  }

  @Override
  public final String d() {
    return "`User`";
  }

  @Override
  public final String e0() {
    return "DELETE FROM `User` WHERE `user_id`=?";
  }

  @Override
  public final String n0() {
    return "UPDATE `User` SET `user_id`=? WHERE `user_id`=?";
  }
}
