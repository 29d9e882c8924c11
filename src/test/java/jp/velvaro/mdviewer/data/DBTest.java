package jp.velvaro.mdviewer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.data.model.Shelf;
import jp.velvaro.mdviewer.data.model.UserBook;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

    @Before
    public void setUp() {
        // DB keeps its user across tests, and a fresh database needs a user it has not seen.
        DB.initialize(RuntimeEnvironment.getApplication(), UUID.randomUUID().toString());
    }

    public static MDCMSPermit permit(String permitId, String titleId, String titleRead, String authorId, String authorRead, int row) {
        MDCMSPermit permit = new MDCMSPermit();
        permit.service_id = "12";
        permit.permit_id = permitId;
        permit.permit_name = "Book " + permitId;
        permit.publisher_id = "p1";
        permit.title_id = titleId;
        permit.title_name = "Series " + titleId;
        permit.title_read = titleRead;
        permit.author_id = authorId;
        permit.author_name = "Author " + authorId;
        permit.author_read = authorRead;
        permit.row = row;
        return permit;
    }

    static long shelfId(boolean secret) {
        return DB.getShelves(secret).get(0).getId();
    }

    /** The book names of a shelf cursor, in its order. */
    static String names(Cursor cursor) {
        StringBuilder names = new StringBuilder();
        while (cursor.moveToNext()) {
            names.append(names.length() == 0 ? "" : ",").append(cursor.getString(cursor.getColumnIndex("book_name")));
        }
        cursor.close();
        return names.toString();
    }

    @Test
    public void guestGetsNormalAndSecretShelf() {
        DB.switchUser(null);

        assertEquals("guest", DB.getCurrentUserId());
        List<Shelf> normal = DB.getShelves(false);
        List<Shelf> secret = DB.getShelves(true);
        assertEquals(1, normal.size());
        assertEquals("本棚", normal.get(0).name);
        assertEquals(1, secret.size());
        assertEquals("シークレット本棚", secret.get(0).name);
    }

    @Test
    public void addBookFromPermitPutsItOnTheNormalShelfOnce() {
        UserBook userBook = DB.addBookFromPermit(permit("345", "t1", "a", "au1", "a", 1));

        assertEquals(userBook.getId(), DB.addBookFromPermit(permit("345", "t1", "a", "au1", "a", 1)).getId());
        assertEquals("12/345", DB.findUserBook("12/345").getBookId());
        assertEquals("Series t1", DB.getSeries("t1").name);
        assertEquals("Book 345", names(DB.queryShelfBooksSorted(shelfId(false), DB.SortType.Default).getCursor()));
        assertEquals("", names(DB.queryShelfBooksSorted(shelfId(true), DB.SortType.Default).getCursor()));
        assertNull(DB.findUserBook("12/999"));
        assertNotNull(DB.getUserBooks().get(0));
    }
}
