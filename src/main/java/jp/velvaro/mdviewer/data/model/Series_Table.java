/*
 * Maps the Series model to the `Series` SQLite table for DBFlow. It provides column properties for
 * building queries, and binders that copy model fields into insert, update and delete statements
 * or into ContentValues. It also provides a cursor reader that rebuilds a model, and the SQL text
 * those binders fill. Statement placeholders are positional, so each bind method must follow the
 * column order of the query string it pairs with. Rows are keyed by the text column series_id, and
 * the publisher and author are stored as foreign-key ids.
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

public final class Series_Table extends ModelAdapter<Series> {
    /**
     * Primary key
     */
    public static final Property<String> seriesId = new Property<>(Series.class, "series_id");

    public static final Property<String> seriesName = new Property<>(Series.class, "series_name");
    /**
     * Alias of seriesName, so queries may use either name; both refer to the series_name column,
     * as reading does for series_kana.
     */
    public static final Property<String> name = seriesName;

    public static final Property<String> seriesKana = new Property<>(Series.class, "series_kana");
    public static final Property<String> reading = seriesKana;

    public static final Property<String> seriesInformation = new Property<>(Series.class, "series_information");

    public static final Property<String> seriesMagazine = new Property<>(Series.class, "series_magazine");

    public static final Property<String> publisherId = new Property<>(Series.class, "publisher_id");

    public static final Property<String> authorId = new Property<>(Series.class, "author_id");

    /**
     * Listed in table column order, the same order the insert and update query strings use.
     */
    public final static IProperty[] allColumns = {seriesId, seriesName, seriesKana, seriesInformation, seriesMagazine, publisherId, authorId};

    public Series_Table(DatabaseDefinition database_definition) {
        super(database_definition);
    }

    @Override
    public final Class<Series> getModelClass() {
        return Series.class;
    }

    @Override
    public final String getTableName() {
        return "`Series`";
    }

    @Override
    public final Series newInstance() {
        return new Series();
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement databaseStatement, Series model) {
        // Fills the single placeholder of getDeleteStatementQuery, matching the row on series_id.
        databaseStatement.bindStringOrNull(1, model.seriesId);
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement databaseStatement, Series model, int start) {
        // start offsets every index, so with start 0 the seven values fill placeholders 1 to 7 of
        // getCompiledStatementQuery in its column order.
        databaseStatement.bindStringOrNull(start + 1, model.seriesId);
        databaseStatement.bindStringOrNull(start + 2, model.name);
        databaseStatement.bindStringOrNull(start + 3, model.kana);
        // The model field description is stored in series_information and summary in
        // series_magazine; loadFromCursor reads them back into the same fields.
        databaseStatement.bindStringOrNull(start + 4, model.description);
        databaseStatement.bindStringOrNull(start + 5, model.summary);
        // Only the publisher's id is written, and a null publisher is stored as SQL NULL.
        if (model.publisher != null) {
            databaseStatement.bindStringOrNull(start + 6, model.publisher.publisherId);
        } else {
            databaseStatement.bindNull(start + 6);
        }
        if (model.author != null) {
            databaseStatement.bindStringOrNull(start + 7, model.author.authorId);
        } else {
            databaseStatement.bindNull(start + 7);
        }
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement databaseStatement, Series model) {
        databaseStatement.bindStringOrNull(1, model.seriesId);
        databaseStatement.bindStringOrNull(2, model.name);
        databaseStatement.bindStringOrNull(3, model.kana);
        databaseStatement.bindStringOrNull(4, model.description);
        databaseStatement.bindStringOrNull(5, model.summary);
        if (model.publisher != null) {
            databaseStatement.bindStringOrNull(6, model.publisher.publisherId);
        } else {
            databaseStatement.bindNull(6);
        }
        if (model.author != null) {
            databaseStatement.bindStringOrNull(7, model.author.authorId);
        } else {
            databaseStatement.bindNull(7);
        }
        // The eighth placeholder is the WHERE series_id clause and receives the same id as
        // placeholder 1, so the update finds the row by the model's current key.
        databaseStatement.bindStringOrNull(8, model.seriesId);
    }

    @Override
    public final void bindToInsertValues(ContentValues values, Series model) {
        // Keys are backquoted column names, quoted the same way as in the SQL strings.
        values.put("`series_id`", model.seriesId);
        values.put("`series_name`", model.name);
        values.put("`series_kana`", model.kana);
        values.put("`series_information`", model.description);
        values.put("`series_magazine`", model.summary);
        if (model.publisher != null) {
            values.put("`publisher_id`", model.publisher.publisherId);
        } else {
            values.putNull("`publisher_id`");
        }
        if (model.author != null) {
            values.put("`author_id`", model.author.authorId);
        } else {
            values.putNull("`author_id`");
        }
    }

    @Override
    public final boolean exists(Series model, DatabaseWrapper wrapper) {
        // Counts rows matching the primary-key clause and returns true when at least one exists;
        // the library's save uses this to choose between update and insert.
        return SQLite.selectCountOf()
                .from(Series.class)
                .where(getPrimaryConditionClause(model))
                .hasData(wrapper);
    }

    @Override
    public final OperatorGroup getPrimaryConditionClause(Series model) {
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(seriesId.eq(model.seriesId));
        return clause;
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, Series model) {
        model.seriesId = cursor.getStringOrDefault("series_id");
        model.name = cursor.getStringOrDefault("series_name");
        model.kana = cursor.getStringOrDefault("series_kana");
        model.description = cursor.getStringOrDefault("series_information");
        model.summary = cursor.getStringOrDefault("series_magazine");
        // getColumnIndex gives -1 when the cursor lacks the column, so a projection without
        // publisher_id, or a NULL value, leaves publisher null.
        int index_publisherId = cursor.getColumnIndex("publisher_id");
        if (index_publisherId != -1 && !cursor.isNull(index_publisherId)) {
            // The Publisher is a stub holding only its id; its other fields are not loaded here.
            Publisher _publisher = new Publisher();
            model.publisher = _publisher;
            _publisher.publisherId = cursor.getString(index_publisherId);
        } else {
            model.publisher = null;
        }

        int index_authorId = cursor.getColumnIndex("author_id");
        if (index_authorId != -1 && !cursor.isNull(index_authorId)) {
            // Unlike publisher, author is fetched in full with a separate query for each row read;
            // querySingle yields null if no Author row has that id.
            model.author = SQLite.select().from(Author.class)
                    .where().and(Author_Table.authorIdProperty.eq(cursor.getString(index_authorId))).querySingle();
        } else {
            model.author = null;
        }
    }

    @Override
    public final String getCreationQuery() {
        // series_id is the TEXT primary key, and an insert with a NULL id fails. Both foreign keys
        // take no action on update or delete, and the referenced table names come from FlowManager
        // when this is called.
        return "CREATE TABLE IF NOT EXISTS `Series`(`series_id` TEXT NOT NULL ON CONFLICT FAIL, `series_name` TEXT, `series_kana` TEXT, `series_information` TEXT, `series_magazine` TEXT, `publisher_id` TEXT, `author_id` TEXT, PRIMARY KEY(`series_id`), FOREIGN KEY(`publisher_id`) REFERENCES " + FlowManager.getTableName(Publisher.class) + "(`publisher_id`) ON UPDATE NO ACTION ON DELETE NO ACTION, FOREIGN KEY(`author_id`) REFERENCES " + FlowManager.getTableName(Author.class) + "(`author_id`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `Series`(`series_id`,`series_name`,`series_kana`,`series_information`,`series_magazine`,`publisher_id`,`author_id`) VALUES (?,?,?,?,?,?,?)";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return "DELETE FROM `Series` WHERE `series_id`=?";
    }

    @Override
    public final String getUpdateStatementQuery() {
        // Eight placeholders: the seven SET values, then the WHERE key, all filled by
        // bindToUpdateStatement.
        return "UPDATE `Series` SET `series_id`=?,`series_name`=?,`series_kana`=?,`series_information`=?,`series_magazine`=?,`publisher_id`=?,`author_id`=? WHERE `series_id`=?";
    }
}
