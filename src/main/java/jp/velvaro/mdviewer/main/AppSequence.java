/*
 * Builds a chain of asynchronous steps on one jdeferred promise. Each public step method appends
 * to queue and returns this, so the calls read in the order the steps run. A step starts only
 * after the one before it has resolved. A rejection passes over every later done handler until it
 * reaches catchErrors, which shows it and keeps the chain rejected. Server steps go through
 * MDCMSClient, downloads through ContentsDownloader and AppDownloadDialog, and finished steps
 * start ViewerActivity.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.result.MDCMSCheckLimitResult;
import jp.velvaro.mdcms.result.MDCMSDownloadResult;
import jp.velvaro.mdcms.result.MDCMSResult;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.viewer.ViewerActivity;
import jp.welrovik.contentsdownloader.ContentsDownloader;
import jp.welrovik.storage.StatFsCompat;
import jp.welrovik.storage.Storage;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.DonePipe;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Steps the screens run one after another on a queue; a failed step skips the rest.
 */
public class AppSequence {

    private final Context context;
    /**
     * Starts as an already resolved promise, so the first step appended runs at once. Each step
     * method replaces it with the promise of the longer chain.
     */
    private Promise<Void, Exception, Void> queue = new DeferredObject<Void, Exception, Void>().resolve(null);

    public AppSequence(Context context) {
        super();
        this.context = context;
    }

    public Promise<Void, Exception, Void> getQueue() {
        // The promise of the whole chain built so far; handlers added to it run after the last
        // step.
        return queue;
    }

    private AppSequence then(final ServerStep step) {
        // A DonePipe runs only on success. A rejection from any earlier step passes by it
        // untouched, so a failed step skips this one.
        queue = queue.then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                // The server result is dropped so the queue's value stays Void. A rejected call
                // rejects the queue with the same exception.
                return step.call().then(new DoneFilter<MDCMSResult, Void>() {
                    @Override
                    public Void filterDone(MDCMSResult result) {
                        return null;
                    }
                });
            }
        });
        return this;
    }

    private interface ServerStep {
        Promise<MDCMSResult, Exception, Void> call();
    }

    /**
     * Logs in with the assertion id the web login handed back; the profile keeps the account.
     */
    public AppSequence login(final String assertionId) {
        return then(new ServerStep() {
            @Override
            public Promise<MDCMSResult, Exception, Void> call() {
                return MDCMSClient.getInstance(context).login(assertionId);
            }
        });
    }

    /**
     * Logs out; the stored login is cleared whatever the server answers.
     */
    public AppSequence logout() {
        return then(new ServerStep() {
            @Override
            public Promise<MDCMSResult, Exception, Void> call() {
                return MDCMSClient.getInstance(context).logout();
            }
        });
    }

    /**
     * Asks the server for the book (a sample without login, a book already on the shelf again),
     * puts a bought book on the current user's shelf with its right, then downloads its file with a
     * progress dialog.
     */
    public AppSequence startDownload(final AppBook book) {
        queue = queue.then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                MDCMSClient client = MDCMSClient.getInstance(context);
                MDCMSPermit permit = book.permit;
                // A bought book already on the shelf (userBook set) is fetched with redownload. A
                // sample, or a book not yet on the shelf, goes through download with its permit
                // type.
                Promise<MDCMSDownloadResult, Exception, Void> request = book.userBook != null && !book.isSample()
                        ? client.redownload(permit.permit_id, permit.service_id)
                        : client.download(permit.permit_id, permit.service_id, permit.permit_type);
                return request.then(new DonePipe<MDCMSDownloadResult, Void, Exception, Void>() {
                    @Override
                    public Promise<Void, Exception, Void> pipeDone(MDCMSDownloadResult result) {
                        // The download result stays on the book object, which later steps such as
                        // openSample hand on to the viewer.
                        book.downloadResult = result;
                        if (!book.isSample()) {
                            // Samples are never written to the database. A bought book first gets
                            // its user book row, and then a right holding its key and the server's
                            // reading limit.
                            book.userBook = DB.addBookFromPermit(book.permit);
                            DB.addRight(book.decryptKey(), result.readinglimit, book.userBook);
                        }
                        // The file is queued under the permit key. The step then waits on the
                        // dialog's promise, so the next step starts only after the dialog settles.
                        ContentsDownloader.getInstance().enqueue(book.getPermitKey(),
                                AppFile.getBookFile(book.getPermitKey()), Uri.parse(result.url));
                        return new AppDownloadDialog(context, book).startDownload();
                    }
                });
            }
        });
        return this;
    }

    /**
     * Opens the user book, at path, in the viewer. A reading limit on the book's right is checked
     * with the server first, and an expired one fails the step. isNext opens the book at its
     * start instead of its last page.
     */
    public AppSequence openBook(final long userBookId, final String path, final boolean isNext) {
        queue = queue.then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                // The user book is looked up when the step runs, not when openBook is called, so a
                // step queued earlier can create it first.
                final AppBook book = new AppBook(UserBook.findById(userBookId));
                String readingLimit = book.getRightValue();
                // With no limit (null or empty), the viewer opens at once and an already resolved
                // promise keeps the chain going.
                if (Strings.isNullOrEmpty(readingLimit)) {
                    startViewer(book, isNext);
                    return new DeferredObject<Void, Exception, Void>().resolve(null);
                }
                // A rejected check skips the DoneFilter, so the viewer is not opened and the
                // rejection continues down the queue.
                return MDCMSClient.getInstance(context).checkLimit(readingLimit)
                        .then(new DoneFilter<MDCMSCheckLimitResult, Void>() {
                            @Override
                            public Void filterDone(MDCMSCheckLimitResult result) {
                                startViewer(book, isNext);
                                return null;
                            }
                        });
            }
        });
        return this;
    }

    /**
     * Downloads the sample without login, keeps it as the last sample, then opens it in the viewer
     * with its own key.
     */
    public AppSequence openSample(final AppBook book) {
        // Both steps share book. The filter below runs only if the download step resolved, and it
        // records the key before the viewer starts.
        startDownload(book);
        queue = queue.then(new DoneFilter<Void, Void>() {
            @Override
            public Void filterDone(Void result) {
                AppConfig.getInstance(context).setLastSampleBookId(book.getPermitKey());
                startViewer(book, false);
                return null;
            }
        });
        return this;
    }

    private void startViewer(AppBook book, boolean isNext) {
        Intent intent = ViewerActivity.createIntent(context, book);
        intent.putExtra("isNext", isNext);
        context.startActivity(intent);
    }

    /**
     * Shows a failure of the steps so far in a dialog; the queue fails on once it is closed.
     */
    public AppSequence catchErrors() {
        // There is only a fail handler here, so a resolved queue passes through unchanged.
        queue = queue.then(null, new FailPipe<Exception, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeFail(final Exception e) {
                final DeferredObject<Void, Exception, Void> failed = new DeferredObject<>();
                // A download dialog the user closed fails with no error, and shows nothing.
                if (e == null) {
                    return failed.reject(null);
                }
                // The returned promise stays pending while the dialog shows. It is then rejected
                // with the same exception however the dialog is closed, so handlers added through
                // getQueue run only after the user has seen the error.
                new AppDialog(context, e).setPositiveButtonText(R.string.ok).showForResult().always(new AlwaysCallback<AppDialog.Result, Void>() {
                    @Override
                    public void onAlways(Promise.State state, AppDialog.Result result, Void rejected) {
                        failed.reject(e);
                    }
                });
                return failed;
            }
        });
        return this;
    }

    /**
     * Offers the writable storages with their free space. Picking another one moves what the
     * current storage holds there and keeps it in AppConfig.
     */
    public Promise<Void, Exception, Void> changeStorage() {
        final AppConfig config = AppConfig.getInstance(context);
        final List<Storage> storages = Storage.listStorages(context);
        // indexOf uses equals. If the configured storage is not in the list, current is -1, and
        // then any picked index counts as a change.
        final int current = storages.indexOf(config.getStorage());
        String[] items = new String[storages.size()];
        for (int i = 0; i < items.length; i++) {
            StatFsCompat statFs = storages.get(i).getStatFs();
            // Each row shows the storage and its formatted free space, for example "1.2 GB"; a
            // storage with no StatFs shows "-".
            items[i] = context.getString(R.string.setting_storage_item, storages.get(i),
                    statFs == null ? "-" : Formatter.formatFileSize(context, statFs.getAvailableBytes()));
        }
        return new AppDialog(context)
                .setTitleRes(R.string.setting_storage_contents)
                .setSingleChoiceItems(items, current, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Returning true accepts the tapped choice.
                        return true;
                    }
                })
                .setNegativeButtonText(R.string.cancel)
                .setCancelable(true)
                .showForResult().then(new DonePipe<AppDialog.Result, Void, Exception, Void>() {
                    @Override
                    public Promise<Void, Exception, Void> pipeDone(AppDialog.Result result) {
                        int index = result.getIndex();
                        // A negative index, or the current storage, leaves everything as it is and
                        // resolves.
                        if (index >= 0 && index != current) {
                            try {
                                // Files move before the new storage is saved. A failed move
                                // therefore rejects with the IOException while AppConfig still
                                // names the old storage.
                                moveFiles(config.getStorage().resolve(), storages.get(index).resolve());
                            } catch (IOException e) {
                                return new DeferredObject<Void, Exception, Void>().reject(e);
                            }
                            config.setStorage(storages.get(index));
                        }
                        return new DeferredObject<Void, Exception, Void>().resolve(null);
                    }
                });
    }

    /**
     * Moves the files under fromDir into toDir, keeping their relative paths.
     */
    private static void moveFiles(File fromDir, File toDir) throws IOException {
        File[] files = fromDir.listFiles();
        // listFiles returns null when fromDir is not a readable directory, so a missing source
        // moves nothing.
        if (files == null) return;
        toDir.mkdirs();
        for (File file : files) {
            File target = new File(toDir, file.getName());
            if (file.isDirectory()) {
                // Subdirectories are moved depth first and then deleted, and delete removes only
                // empty directories. For example, from/books/s/p ends up as to/books/s/p, and the
                // emptied from/books/s and from/books are removed.
                moveFiles(file, target);
                file.delete();
            } else {
                // Guava's move renames the file, or copies and deletes it when a rename is not
                // possible. An error stops the walk, and files moved before it stay in toDir.
                Files.move(file, target);
            }
        }
    }
}
