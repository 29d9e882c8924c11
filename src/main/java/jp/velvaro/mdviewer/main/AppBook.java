/*
 * Wraps one book as a permit, holding service and permit ids, plus the matching UserBook record
 * when there is one. The string "service_id/permit_id" from getPermitKey is the shared key for the
 * book file, the download task and the thumbnail. A permit with no service id is treated as a
 * bundled asset: it is always complete, reads from assets and has no files to delete. Status,
 * reader, deletion and titles are all worked out from these two sources.
 */
package jp.velvaro.mdviewer.main;

import androidx.annotation.NonNull;

import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdcms.result.MDCMSDownloadResult;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.Book;
import jp.velvaro.mdviewer.data.model.Right;
import jp.velvaro.mdviewer.data.model.Series;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.welrovik.contentsdownloader.ContentDownloadTask;
import jp.welrovik.contentsdownloader.ContentsDownloader;

import org.apache.commons.codec.binary.Hex;

public class AppBook {

    UserBook userBook;
    MDCMSDownloadResult downloadResult;
    MDCMSPermit permit;

    public AppBook(@NonNull UserBook userBook) {
        super();
        this.userBook = userBook;
        permit = new MDCMSPermit();
        // The book id is split as "service/permit"; for example "s1/p9" gives service_id "s1" and
        // permit_id "p9".
        String[] ids = userBook.getBookId().split("/");
        permit.permit_id = ids[1];
        permit.service_id = ids[0];

        Book book = userBook.loadBook();
        if (book == null) {
            return;
        }
        // Names and the Product type are filled in only as far as the book and then its series can
        // be loaded; a missing series leaves permit_type unset.
        permit.permit_name = book.bookName;

        Series series = book.getSeries();
        if (series == null) {
            return;
        }
        permit.title_name = series.name;
        permit.permit_type = MDCMSPermit.Type.Product;
    }

    public AppBook(@NonNull MDCMSPermit permit) {
        super();
        this.permit = permit;
        // The user book is looked up by the permit key, so it is null when no record exists yet.
        this.userBook = DB.findUserBook(getPermitKey());
    }

    public ContentReader openContentReader() throws IOException {
        ContentReader reader;
        UserBook book = UserBook.findById(getUserBookId());
        // The content key comes from the user book's right; with no book or no right the reader is
        // created with a null key.
        byte[] key = null;

        if (book != null) {
            Right right = book.getRight();
            key = right == null ? null : right.getKeyBytes();
            if (isServiceMissing()) {
                return ContentReaderFactory.createReader(AppFile.openAsset(book.getBookId()), key);
            }
        }

        File bookFile = AppFile.getBookFile(getPermitKey());
        if (!bookFile.exists()) {
            // If the finished file is absent, the partially downloaded ".tmp" file is opened
            // instead.
            bookFile = new File(bookFile.getPath() + ".tmp");
        }
        reader = ContentReaderFactory.createReader(bookFile, key);
        return reader;
    }

    /**
     * @param keepThumbnail サムネイルのキャッシュを残す場合、true
     */
    public void deleteContent(boolean keepThumbnail) {
        // Any running download is cancelled before its files are deleted.
        ContentDownloadTask task = getDownloadTask();
        if (task != null) {
            task.cancel();
        }

        // Asset books have no downloaded files, so nothing further is deleted.
        if (isServiceMissing()) {
            return;
        }

        ContentsDownloader.getTempFile(AppFile.getBookFile(getPermitKey())).delete();
        AppFile.deleteBook(getPermitKey());

        if (!keepThumbnail) {
            // Only the image cache entry is invalidated; the thumbnail URI comes from the same
            // permit key.
            Picasso.get().invalidate(AppFile.getThumbnailUri(getPermitKey()));
        }
    }

    public AppBook nextBook() {
        if (userBook == null) {
            return null;
        }

        UserBook nextUserBook = userBook.findNextInSeries();
        if (nextUserBook == null) {
            return null;
        }

        return new AppBook(nextUserBook);
    }

    public String getPermitKey() {
        return permit.service_id + "/" + permit.permit_id;
    }

    public String getDisplayName() {
        if (permit != null) {
            return permit.title_name == null //
                    ? String.format("%s", permit.permit_name)
                    : String.format("%s %s", permit.title_name, permit.permit_name);
        }

        if (userBook != null) {
            Book book = userBook.loadBook();
            Series series = book == null ? null : book.getSeries();
            if (book != null && series != null) {
                return String.format("%s", book.bookName);
            }
        }

        return null;
    }

    String getRightValue() {
        if (isServiceMissing() || isSample()) {
            // Asset and sample books report an empty string; other books report the right's
            // expiration, or null when there is no right.
            return "";
        }
        Right right = userBook == null ? null : userBook.getRight();
        return right == null ? null : right.getExpiration();
    }

    public byte[] decryptKey() {
        // コンテンツ復号鍵はhexデコードして上位128ビットには、wrap IVをセットする.
        if (downloadResult.crypt_key == null || downloadResult.crypt_key.length() <= 0) {
            return null;
        }
        String key = "REPLACE_WITH_32_BYTE_AES_KEY_000";
        try {
            SecretKeySpec mStoragePassSpecKey
                    = new SecretKeySpec(key.getBytes(Charset.forName("US-ASCII")),
                                        "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(SecureRandom.getSeed(16));
            final Cipher mCipher = Cipher.getInstance("AES/CBC/NoPadding");
            mCipher.init(Cipher.DECRYPT_MODE, mStoragePassSpecKey, ivSpec);
            byte[] keys = mCipher.doFinal(Hex.decodeHex(downloadResult.crypt_key.toCharArray()));
            // Only bytes 16 to 31 of the decrypted value are returned, the 128 bits that follow
            // the leading block.
            return Arrays.copyOfRange(keys, 16, 32);
        } catch (Exception e) {
            return null;
        }
    }

    public String getFullTitle() {

        if (userBook != null) {
            Book book = userBook.loadBook();
            Series series = book == null ? null : book.getSeries();
            // The user book's series and book names win over the permit's names when both can be
            // loaded.
            if (book != null && series != null) {
                return String.format("%s %s", series.name, book.bookName);
            }
        }
        return permit == null ? null : permit.title_name == null ? permit.permit_name
                : String.format("%s %s", permit.title_name, permit.permit_name);
    }

    public Status getStatus() {

        // The checks run in order: asset first, then a finished sample file, then a finished file
        // with a right, then a running task.
        if (isServiceMissing()) {
            return AppBook.Status.COMPLETE;
        }
        ContentDownloadTask task
                = ContentsDownloader.getInstance().find(getPermitKey());

        boolean isBookCompleted = AppFile.getBookFile(getPermitKey()).isFile();

        if (isSample() && isBookCompleted) {
            return AppBook.Status.COMPLETE;
        }

        // A finished file counts as complete for a non-sample only when the user book also holds a
        // right.
        if (isBookCompleted && //
                userBook != null && userBook.getRight() != null) {
            return AppBook.Status.COMPLETE;
        }

        if (task != null) {
            return AppBook.Status.DOWNLOAD;
        }

        return AppBook.Status.NONE;
    }

    public long getUserBookId() {
        // 0 stands for "no user book".
        return userBook == null ? 0 : userBook.getId();
    }

    public boolean isServiceMissing() {
        return Strings.isNullOrEmpty(permit.service_id);
    }

    public boolean isPdf() {
        // PDF is decided only by the permit id ending in ".pdf".
        return permit.permit_id.endsWith(".pdf");
    }

    public boolean isSample() {
        return permit.permit_type == MDCMSPermit.Type.Sample;
    }

    public ContentDownloadTask getDownloadTask() {
        return ContentsDownloader.getInstance().find(getPermitKey());
    }

    @Override public String toString() {

        if (permit == null) {
            return "AppBook null";
        }

        return String.format(
                "AppBook name = %s %s, titleid = %s, permitid = %s, serviceid = %s",
                permit.title_name, permit.permit_name, permit.title_id, permit.permit_id,
                permit.service_id);
    }

    public enum Status {NONE, DOWNLOAD, COMPLETE}
}
