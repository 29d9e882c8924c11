/*
 * First parse stage. It opens the reader and sets epub when the first line of the mimetype entry
 * is exactly the EPUB media type. A missing entry leaves epub false and reports no error.
 */
package jp.velvaro.mdbooks.viewer.parser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.velvaro.mdbooks.io.ContentReader;

/**
 * Opens the reader and tells an EPUB by its mimetype entry.
 */
public class MimetypeParser extends Parser {

    private boolean epub;

    public boolean isEpub() {
        return epub;
    }

    @Override
    public void start(ContentReader reader, Listener listener) {
        // Opened before the parse is queued: the scan of a partly downloaded file runs on the same
        // serial executor, so the parse sees the entries found so far. A failure is reported by
        // the parse, which opens again.
        try {
            reader.open();
        } catch (Exception ignore) {
        }
        super.start(reader, listener);
    }

    @Override
    protected void parse(ContentReader reader) throws Exception {
        reader.open();
        InputStream stream = reader.getItemStream("mimetype");
        if (stream == null) {
            return;
        }
        // Closing the reader also closes the entry's stream.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, "US-ASCII"))) {
            // An empty entry gives a null line, which String.valueOf turns into "null" so the
            // check fails. trim drops trailing whitespace such as a carriage return.
            epub = "application/epub+zip".equals(String.valueOf(in.readLine()).trim());
        }
    }
}
