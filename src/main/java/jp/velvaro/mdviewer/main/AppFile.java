/*
 * Maps a book key to where its content lives: a file under the configured storage for a downloaded
 * book, an asset for a bundled one, and an image-server URL for the thumbnail. All methods are
 * static and reach the app context through App.
 */
package jp.velvaro.mdviewer.main;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.value.MDCMSValueImageType;
import jp.velvaro.mdviewer.App;

/**
 * Where a book is kept. A downloaded book is one file per permit key ("service/permit") under the
 * storage chosen in AppConfig; a book with no service ("/permit") is bundled among the assets. The
 * thumbnail is the permit's image on the image server.
 */
public class AppFile {

    public static File getBookFile(String permitKey) {
        return AppConfig.getInstance(App.getAppContext()).getStorage().resolve("books", permitKey);
    }

    public static void deleteBook(String permitKey) {
        // The boolean that delete returns is ignored, so a missing file is not an error.
        getBookFile(permitKey).delete();
    }

    /**
     * True for a bundled book, whose key has no service before the "/".
     */
    public static boolean isAbsolute(String bookId) {
        return bookId.startsWith("/");
    }

    public static InputStream openAsset(String bookId) throws IOException {
        // Drops the leading "/", so "/a.epub" opens the asset a.epub.
        return App.getAppContext().getAssets().open(bookId.substring(1));
    }

    public static Uri getThumbnailUri(String permitKey) {
        // The key must contain a "/": "s/p" gives service "s" and permit "p", while a key with no
        // "/" fails at ids[1].
        String[] ids = permitKey.split("/");
        return Uri.parse(MDCMSClient.buildImageUrl(ids[0], ids[1], MDCMSValueImageType.Permit));
    }
}
