/*
 * Maps Publisher objects to the `Publisher` table for DBFlow, keyed by the text column
 * `publisher_id`. The static properties name the three columns for queries, the SQL getters give
 * the statements, the bind methods fill each statement's parameters from the model's three fields
 * in column order, and loadFromCursor() copies a row back into a Publisher. exists(), update and
 * delete all locate the row by publisherId, so it has to be set before any of them is used.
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

public final class Publisher_Table extends ModelAdapter<Publisher> {
  public static final Property<String> PUBLISHER_ID = new Property<String>(Publisher.class, "publisher_id");

  public static final Property<String> PUBLISHER_NAME = new Property<String>(Publisher.class, "publisher_name");

  public static final Property<String> PUBLISHER_KANA = new Property<String>(Publisher.class, "publisher_kana");

  /**
   * Same order as the columns in the CREATE and INSERT statements.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{PUBLISHER_ID,PUBLISHER_NAME,PUBLISHER_KANA};

  public Publisher_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Publisher> getModelClass() {
    return Publisher.class;
  }

  @Override
  public final String getTableName() {
    return "`Publisher`";
  }

  @Override
  public final Publisher newInstance() {
    return new Publisher();
  }

  @Override
  public final String getCreationQuery() {
    // `publisher_id` is the primary key and NOT NULL ON CONFLICT FAIL, so a null id fails the
    // insert and a repeated id violates the key.
    return "CREATE TABLE IF NOT EXISTS `Publisher`(`publisher_id` TEXT NOT NULL ON CONFLICT FAIL, `publisher_name` TEXT, `publisher_kana` TEXT, PRIMARY KEY(`publisher_id`))";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // The caller supplies the key, so there is no separate INSERT that omits the id.
    return "INSERT INTO `Publisher`(`publisher_id`,`publisher_name`,`publisher_kana`) VALUES (?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // There are four parameters: three new values, then the old publisherId at 4 for WHERE.
    // bindToUpdateStatement() binds publisherId to both 1 and 4.
    return "UPDATE `Publisher` SET `publisher_id`=?,`publisher_name`=?,`publisher_kana`=? WHERE `publisher_id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    // bindToDeleteStatement() fills the one parameter with publisherId.
    return "DELETE FROM `Publisher` WHERE `publisher_id`=?";
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Publisher model) {
    // Puts the same three values as bindToInsertStatement(), keyed by quoted column name for
    // ContentValues.
    values.put("`publisher_id`", model.publisherId);
    values.put("`publisher_name`", model.publisherName);
    values.put("`publisher_kana`", model.publisherKana);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Publisher model) {
    // A null publisherId binds NULL, and since `publisher_id`=NULL is never true, no row is
    // deleted.
    statement.bindStringOrNull(1, model.publisherId);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Publisher model,
      int start) {
    // Writes positions start + 1 to start + 3. With start 0 these are the three parameters of
    // getCompiledStatementQuery().
    statement.bindStringOrNull(start + 1, model.publisherId);
    statement.bindStringOrNull(start + 2, model.publisherName);
    statement.bindStringOrNull(start + 3, model.publisherKana);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Publisher model) {
    statement.bindStringOrNull(1, model.publisherId);
    statement.bindStringOrNull(2, model.publisherName);
    statement.bindStringOrNull(3, model.publisherKana);
    statement.bindStringOrNull(4, model.publisherId);
  }

  @Override
  public final boolean exists(Publisher model, DatabaseWrapper wrapper) {
    // Checks for the row with a count query whenever it is called.
    return SQLite.selectCountOf()
    .from(Publisher.class)
    .where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Publisher model) {
    OperatorGroup clause = OperatorGroup.clause();
    // Uses the same key as the WHERE clause of the update and delete statements.
    clause.and(PUBLISHER_ID.eq(model.publisherId));
    return clause;
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Publisher model) {
    // Each text column falls back to the cursor's default when it is NULL or absent.
    model.publisherId = cursor.getStringOrDefault("publisher_id");
    model.publisherName = cursor.getStringOrDefault("publisher_name");
    model.publisherKana = cursor.getStringOrDefault("publisher_kana");
  }
}
