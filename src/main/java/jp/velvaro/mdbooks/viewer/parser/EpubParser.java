/*
 * Parses in three passes. container.xml gives the package document's path. The package document
 * gives the layout flag, reading direction, spine order with each document's spread side, and the
 * nav document's path. The nav document's toc links then become page locators into the spine. The
 * results stay in package-visible fields that OmfParser reads. A missing container or rootfile
 * throws an error; with no nav item, toc stays empty.
 */
package jp.velvaro.mdbooks.viewer.parser;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

/**
 * Reads the EPUB package: container, package document (layout, spine, direction, spread sides)
 * and the table of contents of the nav document.
 */
public class EpubParser extends Parser {

    private boolean comic;
    boolean rightToLeft;
    // entry names of the spine documents, in reading order, and the side each takes
    final ArrayList<String> documents = new ArrayList<>();
    final ArrayList<PageSpread> spreads = new ArrayList<>();
    final ArrayList<PageLocator> toc = new ArrayList<>();

    /**
     * True for a fixed-layout book.
     */
    public boolean isComic() {
        return comic;
    }

    @Override
    protected void parse(ContentReader reader) throws Exception {
        XmlPullParser xml = openXml(reader, "META-INF/container.xml");
        String opf = null;
        // Stops at the first rootfile, so any later package documents are ignored.
        while (opf == null && xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.getEventType() == XmlPullParser.START_TAG && "rootfile".equals(xml.getName())) {
                opf = xml.getAttributeValue(null, "full-path");
            }
        }
        if (opf == null) {
            throw new IOException("no package document");
        }

        // Maps manifest id to the entry path resolved against the package document, so a spine
        // idref becomes an entry name. An idref not found among the items read before it adds a
        // null document.
        Map<String, String> items = new HashMap<>();
        String nav = null;
        xml = openXml(reader, opf);
        for (int event; (event = xml.next()) != XmlPullParser.END_DOCUMENT; ) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (xml.getName()) {
                case "meta":
                    if ("rendition:layout".equals(xml.getAttributeValue(null, "property"))) {
                        // nextText reads the element's text. "pre-paginated" sets the flag and any
                        // other value clears it, so a later layout meta overrides an earlier one.
                        comic = "pre-paginated".equals(xml.nextText().trim());
                    }
                    break;
                case "item":
                    String href = resolve(opf, xml.getAttributeValue(null, "href"));
                    items.put(xml.getAttributeValue(null, "id"), href);
                    // String.valueOf turns a missing properties attribute into the text "null",
                    // which does not contain "nav", so the item is skipped.
                    if (String.valueOf(xml.getAttributeValue(null, "properties")).contains("nav")) {
                        nav = href;
                    }
                    break;
                case "spine":
                    // Any other value, or none, means left to right.
                    rightToLeft = "rtl".equals(xml.getAttributeValue(null, "page-progression-direction"));
                    break;
                case "itemref":
                    documents.add(items.get(xml.getAttributeValue(null, "idref")));
                    // documents and spreads grow together, so index i in each describes the same
                    // spine entry.
                    spreads.add(toSpread(String.valueOf(xml.getAttributeValue(null, "properties"))));
                    break;
            }
        }
        if (nav != null) {
            readToc(reader, nav);
        }
    }

    /**
     * Checks left, then right, then center. "rendition:page-spread-right" gives RIGHT, and the
     * text "null" from a missing attribute gives DEFAULT.
     */
    private static PageSpread toSpread(String properties) {
        if (properties.contains("page-spread-left")) {
            return PageSpread.LEFT;
        }
        if (properties.contains("page-spread-right")) {
            return PageSpread.RIGHT;
        }
        return properties.contains("page-spread-center") ? PageSpread.CENTER : PageSpread.DEFAULT;
    }

    /**
     * Takes each link of the toc nav whose target is a spine document.
     */
    private void readToc(ContentReader reader, String nav) throws Exception {
        XmlPullParser xml = openXml(reader, nav);
        boolean inToc = false;
        for (int event; (event = xml.next()) != XmlPullParser.END_DOCUMENT; ) {
            // A closing nav ends the toc section, so links in other navs, such as page-list or
            // landmarks, are skipped.
            if (event == XmlPullParser.END_TAG && "nav".equals(xml.getName())) {
                inToc = false;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if ("nav".equals(xml.getName())) {
                // With a null namespace, XmlPullParser does not check the namespace, so epub:type
                // is found too.
                inToc = "toc".equals(xml.getAttributeValue(null, "type"));
            } else if (inToc && "a".equals(xml.getName())) {
                // The href is resolved against the nav path and loses its fragment, so
                // "ch1.xhtml#s2" matches the spine entry for ch1.xhtml. The index is -1 when the
                // target is not in the spine.
                int index = documents.indexOf(resolve(nav, xml.getAttributeValue(null, "href")));
                StringBuilder text = new StringBuilder();
                int depth = xml.getDepth();
                // Collects all text inside the link, including nested elements, until the end tag
                // at the link's own depth; <a><span>Ch</span> 1</a> gives "Ch 1".
                while (xml.next() != XmlPullParser.END_TAG || xml.getDepth() != depth) {
                    if (xml.getEventType() == XmlPullParser.TEXT) {
                        text.append(xml.getText());
                    }
                }
                // Links to entries outside the spine are dropped, but only after their text has
                // been read past.
                if (index >= 0) {
                    // The page index is the document's position in the spine.
                    toc.add(BasePageLocator.builder().pageIndex((long) index).text(text.toString().trim()).build());
                }
            }
        }
    }
}
