/*
 * Maps Author objects to rows of the Author table for DBFlow. Static Property objects name the
 * three columns for building queries. The SQL strings define the table and its insert, update and
 * delete statements, and the bind methods fill their placeholders in the same column order.
 * loadFromCursor reads a row back by column name. author_id is the primary key, so exists(),
 * delete and update each match on it alone.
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

/**
 * Model adapter mapping {@link Author} to the `Author` table.
 */
public final class Author_Table extends ModelAdapter<Author> {
  /**
   * Primary Key
   */
  public static final Property<String> authorIdProperty = new Property<>(Author.class, "author_id");
  /**
   * authorId, name and reading are second references to the same three Property objects, so a
   * query built with either name targets the same column.
   */
  public static final Property<String> authorId = authorIdProperty;

  public static final Property<String> authorNameProperty = new Property<String>(Author.class, "author_name");
  public static final Property<String> name = authorNameProperty;

  public static final Property<String> authorKanaProperty = new Property<String>(Author.class, "author_kana");
  public static final Property<String> reading = authorKanaProperty;

  /**
   * Lists the columns in table order, the same order that the INSERT, the UPDATE SET list and the
   * bind methods use.
   */
  public static final IProperty[] allColumns = new IProperty[] {authorIdProperty,authorNameProperty,authorKanaProperty};

  public Author_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<Author> getModelClass() {
    return Author.class;
  }

  @Override
  public final String getTableName() {
    return "`Author`";
  }

  @Override
  public final String getCreationQuery() {
    // NOT NULL ON CONFLICT FAIL makes writing a null author_id fail, and the primary key refuses a
    // second row with an author_id that already exists.
    return "CREATE TABLE IF NOT EXISTS `Author`(`author_id` TEXT NOT NULL ON CONFLICT FAIL, `author_name` TEXT, `author_kana` TEXT, PRIMARY KEY(`author_id`))";
  }

  @Override
  public final void loadFromCursor(FlowCursor flowCursor, Author model) {
    // A column that is absent from the cursor or NULL in the row leaves the field null.
    model.authorId = flowCursor.getStringOrDefault("author_id");
    model.authorName = flowCursor.getStringOrDefault("author_name");
    model.authorKana = flowCursor.getStringOrDefault("author_kana");
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement databaseStatement, Author model,
      int start) {
    // Positions 1 to 3 follow the column order of the INSERT, shifted by start.
    databaseStatement.bindStringOrNull(1 + start, model.authorId);
    databaseStatement.bindStringOrNull(2 + start, model.authorName);
    databaseStatement.bindStringOrNull(3 + start, model.authorKana);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement databaseStatement, Author model) {
    // Only the key is given, in position 1, matching the single placeholder of the DELETE.
    databaseStatement.bindStringOrNull(1, model.authorId);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement, Author model) {
    // Positions 1 to 3 follow the SET list, so author_id is rewritten with the model's own value.
    databaseStatement.bindStringOrNull(1, model.authorId);
    databaseStatement.bindStringOrNull(2, model.authorName);
    databaseStatement.bindStringOrNull(3, model.authorKana);
    // Position 4 is the WHERE placeholder of the UPDATE, so the row is matched by the model's current
    // authorId.
    databaseStatement.bindStringOrNull(4, model.authorId);
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, Author model) {
    // Keys keep the backticks used in the SQL, and each of the three columns is put even when its
    // value is null.
    contentValues.put("`author_id`", model.authorId);
    contentValues.put("`author_name`", model.authorName);
    contentValues.put("`author_kana`", model.authorKana);
  }

  @Override
  public final Author newInstance() {
    return new Author();
  }

  @Override
  public final boolean exists(Author model, DatabaseWrapper wrapper) {
    // The existence check matches on author_id alone, through getPrimaryConditionClause().
    return SQLite.selectCountOf().from(Author.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Author model) {
    OperatorGroup clause = OperatorGroup.clause();
    // Only author_id goes into the clause, so two Author objects with the same id count as the
    // same row.
    clause.and(authorIdProperty.eq(model.authorId));
    return clause;
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Author` SET `author_id`=?,`author_name`=?,`author_kana`=? WHERE `author_id`=?";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // author_id is part of the INSERT, so it must be set before saving, as create() does.
    return "INSERT INTO `Author`(`author_id`,`author_name`,`author_kana`) VALUES (?,?,?)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Author` WHERE `author_id`=?";
  }
}
