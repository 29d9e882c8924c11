/*
 * Represents a series together with its publisher and author, and offers a factory that saves a
 * new series and a lookup by id. create() copies the given fields, links fresh Publisher and
 * Author objects that carry only the ids of the ones passed in, and then saves. findById() queries
 * by seriesId through Series_Table.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

public class Series extends BaseModel {

    public String seriesId;
    public String kana;
    public String name;
    public String description;
    public String summary;
    public Publisher publisher;
    public Author author;

    /**
     * publisher and author must be non-null because their ids are read. Only those ids reach the
     * new Series, and the other fields of the passed objects are ignored.
     */
    public static Series create(String seriesId, String name, String kana, String description, String summary, Publisher publisher, Author author) {
        Series series = new Series();
        series.seriesId = seriesId;
        series.name = name;
        series.kana = kana;
        series.description = description;
        series.summary = summary;

        // A new object holding just the id is linked, so the caller's Publisher is not shared with
        // the Series.
        series.publisher = new Publisher();
        series.publisher.publisherId = publisher.publisherId;

        series.author = new Author();
        series.author.authorId = author.authorId;

        // save() runs before returning, so callers receive a Series on which it has already been
        // called.
        series.save();
        return series;
    }

    /**
     * querySingle() returns null when no row has this seriesId.
     */
    public static Series findById(String seriesId) {
        Series series = SQLite.select()
                .from(Series.class)
                .where(Series_Table.seriesId.is(seriesId))
                .querySingle();
        return series;
    }
}
