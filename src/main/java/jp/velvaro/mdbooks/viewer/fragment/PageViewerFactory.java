/*
 * Runs three parsers in a chain over one ContentReader and reports the outcome through a single
 * Listener callback. start records the reader and the listener and begins the mimetype stage. An
 * EPUB result moves on to the EPUB stage, and a comic EPUB moves on to the OMF stage, which wraps
 * the finished parser in a PageFragment. Any other outcome ends the chain with an error. The field
 * for the running stage is set while it works so that cancel can stop it, and each stage clears it
 * when it completes.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.exception.NotSupportedContentException;
import jp.velvaro.mdbooks.viewer.omf.PageFragment;
import jp.velvaro.mdbooks.viewer.parser.EpubParser;
import jp.velvaro.mdbooks.viewer.parser.MimetypeParser;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;
import jp.velvaro.mdbooks.viewer.parser.Parser;

/**
 * Creates a page viewer fragment by parsing the mimetype, EPUB and OMF data in turn.
 */
class PageViewerFactory {

    /**
     * Each call made by this class passes exactly one non-null argument: a fragment on success or
     * an exception on failure.
     */
    interface Listener {
        void onResult(@Nullable PageViewerFragment fragment, @Nullable Exception error);
    }

    private ContentReader contentReader;
    private Listener listener;
    private MimetypeParser mimetypeParser;
    private EpubParser epubParser;
    private OmfParser omfParser;

    public void start(@NonNull ContentReader contentReader, @NonNull Listener listener) {
        this.contentReader = contentReader;
        this.listener = listener;

        parseMimetype();
    }

    /**
     * Stops whichever stage is running; the stored listener is left in place.
     */
    public void cancel() {
        if (mimetypeParser != null) {
            mimetypeParser.stop();
            mimetypeParser = null;
        }
        if (epubParser != null) {
            epubParser.stop();
            epubParser = null;
        }
        if (omfParser != null) {
            omfParser.stop();
            omfParser = null;
        }
    }

    private void reportError(Exception ex) {
        if (listener != null) {
            listener.onResult(null, ex);
        }
    }

    private void deliverFragment(PageViewerFragment fragment) {
        if (listener != null) {
            listener.onResult(fragment, null);
        }
    }

    private void parseMimetype() {
        mimetypeParser = new MimetypeParser();
        // onResult is the completion callback for every outcome. The error may be null, so the next
        // step is chosen by isEpub rather than by the error.
        mimetypeParser.start(contentReader, new Parser.Listener() {
            @Override
            public void onResult(Parser parser, Exception error) {
                // When EPUB is detected the chain goes on, even if an error was also passed.
                if (mimetypeParser.isEpub()) {
                    parseEpub();
                }
                else {
                    if (error == null) {
                        error = new NotSupportedContentException(NotSupportedContentException.Detail.UNKNOWN_MIMETYPE);
                    }
                    reportError(error);
                }
                mimetypeParser = null;
            }
        });
    }

    private void parseEpub() {
        epubParser = new EpubParser();
        epubParser.start(contentReader, new Parser.Listener() {
            @Override
            public void onResult(Parser parser, Exception error) {
                // The error from this stage is not inspected; only isComic decides. Non-comic
                // content is reported as UNSUPPORTED_REFLOW when the reader reports completion,
                // and as UNSUPPORTED_CONTENT otherwise.
                if (epubParser.isComic()) {
                    parseOmf();
                }
                else {
                    if (contentReader.isCompletion()) {
                        reportError(new NotSupportedContentException(NotSupportedContentException.Detail.UNSUPPORTED_REFLOW));
                    }
                    else {
                        reportError(new NotSupportedContentException(NotSupportedContentException.Detail.UNSUPPORTED_CONTENT));
                    }
                }
                // Cleared only after parseOmf returns, because the OMF parser is built from this
                // field.
                epubParser = null;
            }
        });
    }

    private void parseOmf() {
        // The local copy keeps the callback pointing at this parser after the field is cleared.
        final OmfParser omfParser = new OmfParser(epubParser);
        omfParser.start(contentReader, new Parser.Listener() {
            @Override
            public void onResult(Parser parser, Exception error) {
                // With the field cleared first, a cancel made from inside the listener skips
                // stopping the parser that the delivered fragment now holds.
                PageViewerFactory.this.omfParser = null;

                if (error == null) {
                    PageFragment fragment = new PageFragment();
                    fragment.setParser(omfParser);
                    deliverFragment(fragment);
                }
                else {
                    reportError(error);
                }
            }
        });
        // The field is set only after start returns; from then on cancel reaches this parser.
        this.omfParser = omfParser;
    }
}
