/*
 * Holds one book's fields and a link to its Series. create() fills the given fields, saves at once
 * and returns the book, while bookType, bookPath, bookSize and bookFormat stay at 0 or null.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class Book extends BaseModel {

    public String bookId;
    public int bookType;
    public String bookName;
    public String bookKana;
    public int bookNumber;
    public String bookInformation;
    public String bookPath;
    public long bookSize;
    public String bookFormat;

    Series series;

    public Book() {
    }

    public static Book create(String bookId, String bookName, String bookKana, String bookInformation, Series series, int bookNumber) {
        Book book = new Book();
        book.bookId = bookId;
        book.bookName = bookName;
        book.bookKana = bookKana;
        book.bookInformation = bookInformation;
        book.series = series;
        book.bookNumber = bookNumber;
        book.save();
        return book;
    }

    public Series getSeries() {
        // A loaded series holds only seriesId, so each call fetches the full Series by that id; no
        // series gives null.
        return series == null ? null : Series.findById(series.seriesId);
    }
}
