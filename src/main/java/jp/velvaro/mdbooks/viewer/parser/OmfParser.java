/*
 * Built from an EpubParser's spine: the constructor makes one page per spine document and numbers
 * the spreads. Processing walks the pages in order from processedCount, reading each document for
 * its image and link areas. It stops at the first page whose document or image entry the reader
 * does not hold yet. onAddItem runs this again whenever the reader reports new entries, then tells
 * the Listener about progress and link maps. Reader and listeners are transient, so after restore
 * getPageStream returns null until parse(reader, listener) is called again; close detaches them.
 */
package jp.velvaro.mdbooks.viewer.parser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.omf.PageClickableMap;

/**
 * The pages of a fixed-layout book: the image of each spine document, its spread and its link
 * areas. Pages are processed in order as far as their entries are there, and further as a partly
 * downloaded file grows. Kept in the saved state; the reader is given again through parse.
 */
public class OmfParser extends Parser implements ContentReader.Listener {

    public interface Listener {
        /**
         * @param count the number of pages processed so far, from the first
         */
        void onPageProcessed(int count);

        void onMapsLoaded();
    }

    private final ArrayList<OmfPage> pages = new ArrayList<>();
    private final ArrayList<PageLocator> pageLocators;
    private final boolean leftToRight;
    private int processedCount;
    private transient ContentReader reader;
    private transient Listener listener;
    private transient Parser.Listener parseListener;

    /**
     * Pairs a page on the side read first (right in a right-to-left book) with a following page
     * on the other side; every other page is a spread of its own.
     */
    public OmfParser(EpubParser epub) {
        leftToRight = !epub.rightToLeft;
        // The same list object as the EpubParser's toc, not a copy.
        pageLocators = epub.toc;
        PageSpread first = leftToRight ? PageSpread.LEFT : PageSpread.RIGHT;
        PageSpread second = leftToRight ? PageSpread.RIGHT : PageSpread.LEFT;
        // Left to right, with sides LEFT, RIGHT, DEFAULT, LEFT, the pages get spreads 0, 0, 1, 2.
        // Right to left, with sides RIGHT, LEFT, LEFT, they get 0, 0, 1.
        int spreadIndex = -1;
        for (int i = 0; i < epub.documents.size(); i++) {
            OmfPage page = new OmfPage(i, epub.documents.get(i), epub.spreads.get(i));
            // Only a first-side page followed at once by a second-side page pairs up; the page
            // after a pair always starts a new spread, so a spread never holds three pages.
            boolean closes = i > 0 && pages.get(i - 1).getSpread() == first && page.getSpread() == second;
            page.spreadIndex = closes ? spreadIndex : ++spreadIndex;
            pages.add(page);
        }
    }

    @Override
    protected void parse(ContentReader reader) throws Exception {
        // Runs on the background task that start launches. It processes the entries present now
        // but does not listen for more, and its errors reach the Parser.Listener through the task.
        this.reader = reader;
        process();
    }

    /**
     * Takes the reader again and goes on processing pages as its entries arrive.
     */
    public void parse(ContentReader reader, Parser.Listener listener) {
        this.reader = reader;
        parseListener = listener;
        // From now on the reader's growth calls onAddItem; the count passed is ignored.
        reader.setListener(this);
        // Called at once, on the calling thread, so pages whose entries are already there are
        // processed without waiting for the next entry.
        onAddItem(reader.getItemCount());
    }

    @Override
    public void onAddItem(int itemCount) {
        // Snapshot taken so that only progress made in this call is reported.
        int count = processedCount;
        boolean maps = false;
        try {
            maps = process();
        } catch (Exception e) {
            // Errors go to the parse listener, for example FileNotFoundException when the file is
            // complete but a page entry is missing. With no parse listener, the error is dropped.
            if (parseListener != null) {
                parseListener.onResult(this, e);
            }
        }
        if (listener == null) {
            return;
        }
        // Reported only when at least one page was added in this call. maps is true only when a
        // page processed in this call has link areas.
        if (processedCount > count) {
            listener.onPageProcessed(processedCount);
        }
        if (maps) {
            listener.onMapsLoaded();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Stops listening to the reader and drops it; the reader stays open for its owner.
     */
    public void close() {
        if (reader != null) {
            reader.setListener(null);
        }
        reader = null;
        listener = null;
        parseListener = null;
    }

    /**
     * Returns whether a page with link areas was processed.
     */
    private boolean process() throws IOException, XmlPullParserException {
        boolean maps = false;
        // Pages are done strictly in order, so processedCount always counts a run from the first
        // page. If pages 0 to 2 are ready and page 3's image is missing, processedCount is 3 and
        // the next call retries page 3.
        while (processedCount < pages.size()) {
            OmfPage page = pages.get(processedCount);
            if (!isAvailable(page.document)) {
                break;
            }
            // A retried page is read again. Its image from the earlier read is kept, because
            // readPage sets only a null image, and its map is rebuilt.
            readPage(page);
            if (!isAvailable(page.image)) {
                break;
            }
            maps |= page.clickableMap != null;
            processedCount++;
        }
        return maps;
    }

    /**
     * An entry not there yet is awaited while the file grows; in a complete file it is an error.
     */
    private boolean isAvailable(String name) throws FileNotFoundException {
        // A null name, such as a page whose document has no image, counts as absent. It waits
        // while the file grows and fails with the message "null" once the file is complete.
        if (name != null && reader.containsItem(name)) {
            return true;
        }
        if (reader.isCompletion()) {
            throw new FileNotFoundException(String.valueOf(name));
        }
        return false;
    }

    /**
     * Finds the page image (an img or an SVG image) and the link areas (SVG rects in links).
     */
    private void readPage(OmfPage page) throws IOException, XmlPullParserException {
        // openXml throws FileNotFoundException if the entry cannot be read, and process passes
        // that on.
        XmlPullParser xml = openXml(reader, page.document);
        PageClickableMap map = new PageClickableMap();
        String target = null;
        for (int event; (event = xml.next()) != XmlPullParser.END_DOCUMENT; ) {
            // Any closing link clears the target, so a rect outside a link is ignored. Nested
            // links are not tracked.
            if (event == XmlPullParser.END_TAG && "a".equals(xml.getName())) {
                target = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (xml.getName()) {
                case "img":
                case "image":
                    // Only the first image in a document counts.
                    if (page.image == null) {
                        String src = xml.getAttributeValue(null, "src");
                        // src is for an HTML img, href for an SVG image. A null namespace is not
                        // checked, so xlink:href matches too.
                        page.image = resolve(page.document, src != null ? src : xml.getAttributeValue(null, "href"));
                        // A missing or non-numeric size such as "100%" gives 0, meaning unknown.
                        page.setWidth(toInt(xml.getAttributeValue(null, "width")));
                        page.setHeight(toInt(xml.getAttributeValue(null, "height")));
                    }
                    break;
                case "a":
                    target = xml.getAttributeValue(null, "href");
                    break;
                case "rect":
                    if (target != null) {
                        // Each rect records the raw href, the index of the page whose document it
                        // targets (-1 outside the book), and its coordinates as strings.
                        map.addRect(target, indexOf(resolve(page.document, target)),
                                xml.getAttributeValue(null, "x"), xml.getAttributeValue(null, "y"),
                                xml.getAttributeValue(null, "width"), xml.getAttributeValue(null, "height"));
                    }
                    break;
            }
        }
        // A page with no rects keeps null, which process counts as having no map.
        page.clickableMap = map.hasRects() ? map : null;
    }

    private static int toInt(String value) {
        // Accepts plain digits only, so "-5" and "1.5" give 0. A digit string beyond the int range
        // makes parseInt throw NumberFormatException, which escapes process.
        return value != null && value.matches("\\d+") ? Integer.parseInt(value) : 0;
    }

    /**
     * Linear search that returns the first page with that document.
     */
    private int indexOf(String document) {
        for (OmfPage page : pages) {
            if (document.equals(page.document)) {
                return page.getIndex();
            }
        }
        return -1;
    }

    public OmfPage getPage(int index) {
        return pages.get(index);
    }

    /**
     * The pages of one spread, in page order.
     */
    public List<OmfPage> getSpreadPages(int spreadIndex) {
        // Capacity 2, because the constructor puts at most two pages in a spread. An unknown
        // spread index gives an empty list.
        List<OmfPage> list = new ArrayList<>(2);
        for (OmfPage page : pages) {
            if (page.getSpreadIndex() == spreadIndex) {
                list.add(page);
            }
        }
        return list;
    }

    /**
     * Pages ready to show, counted from the first.
     */
    public int getLoadedPageCount() {
        return processedCount;
    }

    public int getTotalPageCount() {
        return pages.size();
    }

    /**
     * True when the book reads left to right.
     */
    public boolean isLeftToRight() {
        return leftToRight;
    }

    public ArrayList<PageLocator> getPageLocators() {
        return pageLocators;
    }

    /**
     * The image of a processed page; null before.
     */
    public InputStream getPageStream(int pageIndex) {
        ContentReader reader = this.reader;
        // The field is read once into a local, so a close between the check and the call cannot
        // null the reader under it. Pages not yet processed give null.
        if (reader == null || pageIndex >= processedCount) {
            return null;
        }
        return reader.getItemStream(pages.get(pageIndex).image);
    }
}
