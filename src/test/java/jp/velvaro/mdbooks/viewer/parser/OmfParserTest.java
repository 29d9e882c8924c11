/*
 * Exercises the fixed-layout parser chain and the ContentReader beneath it. Tests cover page
 * sizes, link areas and spread pairing, random access into encrypted entries, broken compressed
 * entries, and books only partly written. parse() runs the mimetype, EPUB and fixed-layout parsers
 * one after another, each finishing before the next starts, since OmfParser is built from the
 * finished EpubParser. The partial-file tests find zip byte offsets by searching the archive for
 * entry names and cut the book there.
 */
package jp.velvaro.mdbooks.viewer.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.velvaro.mdbooks.TestBooks;
import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;

@RunWith(RobolectricTestRunner.class)
public class OmfParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Runs the parsers in the order PageViewerFactory does; null when the book is no fixed-layout EPUB. */
    public static OmfParser parse(ContentReader reader) throws Exception {
        MimetypeParser mimetype = new MimetypeParser();
        await(mimetype, reader);
        assertTrue(mimetype.isEpub());
        EpubParser epub = new EpubParser();
        await(epub, reader);
        OmfParser omf = new OmfParser(epub);
        await(omf, reader);
        return omf;
    }

    static void await(Parser parser, ContentReader reader) throws Exception {
        // One-element arrays carry the callback's outcome out of the lambda.
        final Exception[] result = new Exception[1];
        final boolean[] done = new boolean[1];
        parser.start(reader, (p, error) -> {
            result[0] = error;
            done[0] = true;
        });
        // Waits about 5 s at most. The callback is posted to the main looper, so that looper must
        // be idled.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
        // Rethrows the parser's own error, so a failed parse fails the test with that error.
        if (result[0] != null) {
            throw result[0];
        }
    }

    private int[] spreadIndexes(OmfParser parser) {
        int[] indexes = new int[parser.getTotalPageCount()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = parser.getPage(i).getSpreadIndex();
        }
        return indexes;
    }

    @Test
    public void readsPagesAndPairsTheSideReadFirstWithTheNextPage() throws Exception {
        File rtl = TestBooks.write(folder.newFile(), TestBooks.zip(TestBooks.entries("pre-paginated", "rtl"), false), Integer.MAX_VALUE);
        OmfParser parser = parse(ContentReaderFactory.createReader(rtl, null));
        assertFalse(parser.isLeftToRight());
        // sides: none, right, left, left, right
        assertArrayEquals(new int[] {0, 1, 1, 2, 3}, spreadIndexes(parser));
        assertEquals(Arrays.asList(parser.getPage(1), parser.getPage(2)), parser.getSpreadPages(1));
        // page 1 is an SVG page with a link area; the others are img pages without
        assertEquals(8, parser.getPage(1).getWidth());
        assertEquals(12, parser.getPage(0).getHeight());
        assertTrue(parser.getPage(1).getClickableMap().hasRects());
        assertNull(parser.getPage(0).getClickableMap());

        File ltr = TestBooks.write(folder.newFile(), TestBooks.zip(TestBooks.entries("pre-paginated", "ltr"), false), Integer.MAX_VALUE);
        parser = parse(ContentReaderFactory.createReader(ltr, null));
        assertTrue(parser.isLeftToRight());
        assertArrayEquals(new int[] {0, 1, 2, 3, 3}, spreadIndexes(parser));
    }

    @Test
    public void encryptedEntryReadsTheSameBytesFromAnyOffset() throws Exception {
        Map<String, byte[]> entries = TestBooks.entries("pre-paginated", "rtl");
        File file = TestBooks.write(folder.newFile(), TestBooks.zip(entries, true), Integer.MAX_VALUE);
        ContentReader reader = ContentReaderFactory.createReader(file, TestBooks.KEY);
        reader.open();
        byte[] plain = entries.get("OEBPS/image/i-0.png");

        InputStream in = reader.getItemStream("OEBPS/image/i-0.png");
        // available() reports the whole decrypted length before any read.
        assertEquals(plain.length, in.available());
        assertArrayEquals(plain, read(in, plain.length));

        in = reader.getItemStream("OEBPS/image/i-0.png");
        in.skip(5);
        // skip(5) then reading 10 covers bytes 5 to 14. skip(25) moves from 15 to 40, so the next
        // read covers 40 to 49.
        assertArrayEquals(Arrays.copyOfRange(plain, 5, 15), read(in, 10));
        in.skip(25);
        assertArrayEquals(Arrays.copyOfRange(plain, 40, 50), read(in, 10));

        in = reader.getItemStream("OEBPS/image/i-0.png");
        in.skip(3);
        in.mark(0);
        read(in, 40);
        in.reset();
        // Mark at 3, read 40 to reach 43, then reset back to 3. The next 10 bytes are 3 to 12,
        // leaving 13 consumed, so available() is the length minus 13.
        assertArrayEquals(Arrays.copyOfRange(plain, 3, 13), read(in, 10));
        assertEquals(plain.length - 13, in.available());
    }

    @Test
    public void partlyDownloadedFileShowsPagesAsTheirEntriesArrive() throws Exception {
        byte[] zip = TestBooks.zip(TestBooks.entries("pre-paginated", "rtl"), false);
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset. The
        // cut lands 40 bytes after the start of page 2's image name, inside that entry.
        int cut = new String(zip, "ISO-8859-1").indexOf("OEBPS/image/i-2.png") + 40;
        File file = TestBooks.write(folder.newFile("book.tmp"), zip, cut);
        ContentReader reader = ContentReaderFactory.createReader(file, null);
        OmfParser parser = parse(reader);
        // The file is incomplete, so only the two pages whose entries are whole get loaded, and
        // page 2 has no stream yet.
        assertFalse(reader.isCompletion());
        assertEquals(2, parser.getLoadedPageCount());
        assertEquals(5, parser.getTotalPageCount());
        assertNull(parser.getPageStream(2));

        final int[] processed = new int[1];
        parser.setListener(new OmfParser.Listener() {
            @Override
            public void onPageProcessed(int count) {
                processed[0] = count;
            }

            @Override
            public void onMapsLoaded() {
            }
        });
        // Parses again with the listener set; the rest of the file is then appended while that
        // parse is waiting.
        parser.parse(reader, (p, error) -> { });
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(zip, cut, zip.length - cut);
        }
        // Waits until the listener reports all 5 pages, about 5 s at most.
        for (int i = 0; i < 500 && processed[0] < 5; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(5, processed[0]);
        assertTrue(reader.isCompletion());
        // Page 4's stream now holds its whole image.
        assertEquals(TestBooks.entries("pre-paginated", "rtl").get("OEBPS/image/i-4.png").length, parser.getPageStream(4).available());
    }

    @Test
    public void streamCutAtAnEntryShowsTheEntriesBeforeIt() throws Exception {
        byte[] zip = TestBooks.zip(TestBooks.entries("pre-paginated", "rtl"), false);
        // the cut falls where the local header of page 2's image starts
        int cut = new String(zip, "ISO-8859-1").indexOf("OEBPS/image/i-2.png") - 30;
        // Read from an in-memory stream rather than a file.
        OmfParser parser = parse(ContentReaderFactory.createReader(new ByteArrayInputStream(Arrays.copyOf(zip, cut)), null));
        assertEquals(2, parser.getLoadedPageCount());
    }

    @Test
    public void compressedEntryReadsInflatedAndADamagedOneNotAtAll() throws Exception {
        byte[] text = "application/epub+zip".getBytes("US-ASCII");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ZipOutputStream deflates by default, so both entries are compressed.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : new String[] {"damaged", "sound"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(text);
            }
        }
        byte[] data = out.toByteArray();
        // the first deflate block of "damaged" gets the reserved block type
        data[30 + "damaged".length() + data[28]] = (byte) 0xff;
        ContentReader reader = ContentReaderFactory.createReader(new ByteArrayInputStream(data), null);
        reader.open();
        // The second entry still inflates even though the one before it is broken.
        assertArrayEquals(text, ByteStreams.toByteArray(reader.getItemStream("sound")));
        assertNull(reader.getItemStream("damaged"));
    }

    private static byte[] read(InputStream in, int length) throws Exception {
        byte[] data = new byte[length];
        int n = 0;
        // Loops because a single read may return fewer bytes than asked.
        while (n < length) {
            n += in.read(data, n, length - n);
        }
        return data;
    }
}
