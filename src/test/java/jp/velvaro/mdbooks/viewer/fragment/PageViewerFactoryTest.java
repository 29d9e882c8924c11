/*
 * Runs PageViewerFactory on book files written to disk and checks what comes back. A readable
 * fixed-layout EPUB yields a PageFragment with its page count, direction and contents list. A book
 * it can't show yields a NotSupportedContentException whose detail gives the reason. open() resets
 * both results, starts the factory, and idles the main looper until the callback fires.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import jp.velvaro.mdbooks.TestBooks;
import jp.velvaro.mdbooks.viewer.BaseBook;
import jp.velvaro.mdbooks.viewer.exception.NotSupportedContentException;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.omf.PageFragment;

@RunWith(RobolectricTestRunner.class)
public class PageViewerFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PageViewerFragment fragment;
    private Exception error;

    /** Runs the factory on a book file as ViewerFragment does, and waits for its result. */
    private void open(byte[] data, byte[] key) throws Exception {
        // The third argument is the number of bytes written; here that is all of them.
        File file = TestBooks.write(folder.newFile(), data, data.length);
        // Both results are cleared so the wait below can't end on an earlier open's result.
        fragment = null;
        error = null;
        new PageViewerFactory().start(new BaseBook(file.getPath(), key).createContentReader(), (fragment, error) -> {
            this.fragment = fragment;
            this.error = error;
        });
        // Waits at most 500 rounds of 10 ms, about 5 s, idling the main looper where the callback
        // arrives.
        for (int i = 0; i < 500 && fragment == null && error == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private NotSupportedContentException.Detail detail() {
        assertNull(fragment);
        // The cast fails the test if the error is of any other type.
        return ((NotSupportedContentException) error).getDetail();
    }

    @Test
    public void opensAnEncryptedFixedLayoutBookIntoItsPages() throws Exception {
        // An encrypted zip, read with the matching key.
        open(TestBooks.zip(TestBooks.entries("pre-paginated", "rtl"), true), TestBooks.KEY);

        assertNull(error);
        assertTrue(fragment instanceof PageFragment);
        assertEquals(5, fragment.getTotalPageCount());
        assertFalse(fragment.isLeftToRight());
        List<PageLocator> toc = fragment.getPageLocators();
        // Five pages but only two contents entries, pointing at pages 0 and 1.
        assertEquals(2, toc.size());
        assertEquals("Cover", toc.get(0).getText());
        assertEquals(Long.valueOf(0), toc.get(0).getPageIndex());
        assertEquals("Chapter 1", toc.get(1).getText());
        assertEquals(Long.valueOf(1), toc.get(1).getPageIndex());
    }

    @Test
    public void reportsBooksItCannotShow() throws Exception {
        // No rendition layout is given, so the book counts as reflowable.
        open(TestBooks.zip(TestBooks.entries(null, "rtl"), false), null);
        assertEquals(NotSupportedContentException.Detail.UNSUPPORTED_REFLOW, detail());

        Map<String, byte[]> entries = TestBooks.entries("pre-paginated", "rtl");
        entries.put("mimetype", "application/pdf".getBytes(StandardCharsets.UTF_8));
        open(TestBooks.zip(entries, false), null);
        assertEquals(NotSupportedContentException.Detail.UNKNOWN_MIMETYPE, detail());

        // A file that isn't a zip at all gets the same detail as one with the wrong mimetype.
        open("not a zip file at all".getBytes(StandardCharsets.UTF_8), null);
        assertEquals(NotSupportedContentException.Detail.UNKNOWN_MIMETYPE, detail());

        // a damaged page is an error, not a crash
        entries = TestBooks.entries("pre-paginated", "rtl");
        // The page markup stops partway through a tag.
        entries.put("OEBPS/text/p-2.xhtml", "<html><body><img src=".getBytes(StandardCharsets.UTF_8));
        open(TestBooks.zip(entries, false), null);
        assertNull(fragment);
        assertNotNull(error);
    }
}
