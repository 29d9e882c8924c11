/*
 * Robolectric tests of ViewerBook: which key it opens a book file with, and whether the Storage it
 * creates keeps data for the next one. Each test runs under a fresh random DB user, and every book
 * gets its own permit and file path, so the cases never read each other's files. Pages are checked
 * by parsing the content reader with OmfParserTest and comparing page streams with the zip's image
 * entries.
 */
package jp.velvaro.mdviewer.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.io.ByteStreams;
import org.apache.commons.codec.binary.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.velvaro.mdbooks.TestBooks;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;
import jp.velvaro.mdbooks.viewer.parser.OmfParserTest;
import jp.velvaro.mdcms.result.MDCMSDownloadResult;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.DBTest;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppFile;

@RunWith(RobolectricTestRunner.class)
public class ViewerBookTest {

    @Before
    public void setUp() {
        // A new random user id for every test, so whatever one test adds to DB stays under a user
        // that no later test switches to.
        DB.switchUser(UUID.randomUUID().toString());
    }

    /** A bought book on the shelf, its key kept as the book's right. */
    private static AppBook userBook() {
        UserBook userBook = DB.addBookFromPermit(permit());
        // Records TestBooks.KEY as this book's right. ViewerBook opens the zip built with true
        // only for books that reach a key this way; the keyless cases below use a zip built with
        // false.
        DB.addRight(TestBooks.KEY, "20991231", userBook);
        return new AppBook(userBook);
    }

    /** A permit of its own: book files stay where other tests put theirs. */
    private static MDCMSPermit permit() {
        return DBTest.permit(UUID.randomUUID().toString(), "t1", "a", "au1", "a", 1);
    }

    private static File bookFile(AppBook book, String suffix) {
        // A suffix of "" gives exactly the path AppFile reports for the permit key. ".tmp" gives
        // the sibling file that the still-downloading case writes.
        File file = new File(AppFile.getBookFile(book.getPermitKey()).getPath() + suffix);
        file.getParentFile().mkdirs();
        return file;
    }

    private static PageLocator page(long index) {
        return BasePageLocator.builder().pageIndex(index).build();
    }

    @Test
    public void opensTheBookFileWithItsKey() throws Exception {
        // Page N of the parsed book is compared with the entry OEBPS/image/i-N.png, so
        // getPageStream(3) must give the bytes of i-3.
        Map<String, byte[]> entries = TestBooks.entries("pre-paginated", "rtl");
        byte[] zip = TestBooks.zip(entries, true);

        AppBook bought = userBook();
        TestBooks.write(bookFile(bought, ""), zip, zip.length);
        OmfParser parser = OmfParserTest.parse(new ViewerBook(bought).createContentReader());
        assertEquals(5, parser.getLoadedPageCount());
        assertArrayEquals(entries.get("OEBPS/image/i-3.png"), ByteStreams.toByteArray(parser.getPageStream(3)));

        // still downloading: the .tmp file is read as far as it goes
        AppBook downloading = userBook();
        // The write stops at the first byte of the name OEBPS/image/i-2.png. ISO-8859-1 maps each
        // byte to one char, so the string index is the byte offset. Cut there, only the entries of
        // pages 0 and 1 are whole: 2 pages load, while the total still reads 5.
        TestBooks.write(bookFile(downloading, ".tmp"), zip, new String(zip, "ISO-8859-1").indexOf("OEBPS/image/i-2.png"));
        parser = OmfParserTest.parse(new ViewerBook(downloading).createContentReader());
        assertEquals(2, parser.getLoadedPageCount());
        assertEquals(5, parser.getTotalPageCount());

        // a sample's key comes wrapped from the server: hex(iv || AES-256-CBC(app key, iv, key))
        MDCMSPermit samplePermit = permit();
        samplePermit.permit_type = MDCMSPermit.Type.Sample;
        AppBook sample = new AppBook(samplePermit);
        // The 16 IV bytes become the first 32 hex characters of crypt_key, and the ciphertext
        // follows them.
        byte[] iv = new byte[16];
        // With NoPadding, TestBooks.KEY must be a multiple of 16 bytes long, or doFinal throws
        // IllegalBlockSizeException.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // 32 ASCII bytes make an AES-256 key. It has to be the key ViewerBook unwraps sample keys
        // with, or page 1 would not match.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("REPLACE_WITH_32_BYTE_AES_KEY_000".getBytes("US-ASCII"), "AES"), new IvParameterSpec(iv));
        MDCMSDownloadResult download = new MDCMSDownloadResult();
        download.crypt_key = Hex.encodeHexString(iv) + Hex.encodeHexString(cipher.doFinal(TestBooks.KEY));
        // AppBook keeps its download result in a private field; reflection puts the wrapped key
        // there without a real download.
        Field downloadResult = AppBook.class.getDeclaredField("downloadResult");
        downloadResult.setAccessible(true);
        downloadResult.set(sample, download);
        TestBooks.write(bookFile(sample, ""), zip, zip.length);
        parser = OmfParserTest.parse(new ViewerBook(sample).createContentReader());
        assertArrayEquals(entries.get("OEBPS/image/i-1.png"), ByteStreams.toByteArray(parser.getPageStream(1)));

        // a book with no shelf record has no key
        AppBook unknown = new AppBook(permit());
        zip = TestBooks.zip(entries, false);
        TestBooks.write(bookFile(unknown, ""), zip, zip.length);
        parser = OmfParserTest.parse(new ViewerBook(unknown).createContentReader());
        assertArrayEquals(entries.get("OEBPS/image/i-0.png"), ByteStreams.toByteArray(parser.getPageStream(0)));

        // nor has a shelf book with no right
        AppBook noRight = new AppBook(DB.addBookFromPermit(permit()));
        TestBooks.write(bookFile(noRight, ""), zip, zip.length);
        parser = OmfParserTest.parse(new ViewerBook(noRight).createContentReader());
        assertArrayEquals(entries.get("OEBPS/image/i-0.png"), ByteStreams.toByteArray(parser.getPageStream(0)));
        parser = OmfParserTest.parse(noRight.openContentReader());
        assertArrayEquals(entries.get("OEBPS/image/i-0.png"), ByteStreams.toByteArray(parser.getPageStream(0)));
    }

    @Test
    public void keepsLastPageBookmarksAndCacheOfAUserBookOnly() {
        ViewerBook book = new ViewerBook(userBook());
        Storage storage = book.createStorage();
        storage.setLastPage(page(3));
        storage.addBookmark(page(1));
        storage.addBookmark(page(4));
        storage.removeBookmark(page(1));
        storage.setCacheData("spread");

        // A second Storage from the same book must see what the first one stored: last page 3,
        // bookmark 4 only (1 was removed), and cache "spread".
        storage = book.createStorage();
        assertEquals(Long.valueOf(3), storage.getLastPage().getPageIndex());
        assertEquals(1, storage.getBookmarks().size());
        assertEquals(Long.valueOf(4), ((PageLocator) storage.getBookmarks().get(0)).getPageIndex());
        assertTrue(storage.hasBookmark(page(4)));
        assertEquals("spread", storage.getCacheData());

        // This book has no shelf record. Its Storage still holds the bookmark in memory (size 1),
        // but a new Storage has no last page, so nothing was persisted.
        ViewerBook other = new ViewerBook(new AppBook(permit()));
        storage = other.createStorage();
        storage.setLastPage(page(2));
        storage.addBookmark(page(2));
        assertEquals(1, storage.getBookmarks().size());
        assertNull(other.createStorage().getLastPage());
    }
}
