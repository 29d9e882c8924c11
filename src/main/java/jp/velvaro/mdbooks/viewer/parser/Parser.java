/*
 * Base for parse stages. start wraps parse in an AsyncTask: the background step turns any
 * exception into its result, and the post-execute step hands the parser and the error to the
 * Listener on the UI thread. Parsers are Serializable so their results survive saved state; the
 * task is transient and not restored. openXml and resolve are helpers shared by the stages.
 */
package jp.velvaro.mdbooks.viewer.parser;

import android.os.AsyncTask;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;

import jp.velvaro.mdbooks.io.ContentReader;

/**
 * One stage of reading a book. start parses on a background thread and reports the outcome on
 * the UI thread.
 */
public abstract class Parser implements Serializable {

    public interface Listener {
        /**
         * Called once parsing ends, whatever the outcome; a null error means success.
         */
        void onResult(Parser parser, Exception error);
    }

    private transient ParseTask task;

    private class ParseTask extends AsyncTask<Object, Object, Exception> {
        private final ContentReader reader;
        private final Listener listener;

        ParseTask(ContentReader reader, Listener listener) {
            this.reader = reader;
            this.listener = listener;
        }

        @Override
        protected Exception doInBackground(Object... params) {
            try {
                parse(reader);
                // The exception is returned rather than thrown, so it does not escape the
                // background thread and arrives as onResult's error.
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            // AsyncTask calls onCancelled instead of this once cancel has been requested, which is
            // how a stopped parse reports nothing.
            listener.onResult(Parser.this, error);
        }
    }

    public void start(ContentReader reader, Listener listener) {
        task = new ParseTask(reader, listener);
        // AsyncTask's default executor is serial, so stages started one after another run in that
        // order.
        task.execute();
    }

    /**
     * No callback follows a stop.
     */
    public void stop() {
        if (task != null) {
            // false means no interrupt: parse still runs to its end and changes this parser's
            // fields; only the callback is dropped.
            task.cancel(false);
        }
    }

    protected abstract void parse(ContentReader reader) throws Exception;

    static XmlPullParser openXml(ContentReader reader, String name) throws IOException, XmlPullParserException {
        InputStream stream = reader.getItemStream(name);
        if (stream == null) {
            // A missing or unreadable entry becomes a FileNotFoundException named after the entry.
            throw new FileNotFoundException(name);
        }
        XmlPullParser xml = Xml.newPullParser();
        xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding makes the parser detect it from the XML declaration or byte order mark.
        xml.setInput(stream, null);
        return xml;
    }

    /**
     * The entry name an href in the entry base points at, without its fragment.
     */
    static String resolve(String base, String href) {
        // With base "OEBPS/content.opf" and href "text/ch1.xhtml#p2", the result is
        // "OEBPS/text/ch1.xhtml". getPath decodes "%20" to a space, and a raw space in base makes
        // URI.create throw IllegalArgumentException.
        return URI.create(base).resolve(href).getPath();
    }
}
