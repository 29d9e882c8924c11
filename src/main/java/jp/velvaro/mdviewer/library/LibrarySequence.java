/*
 * Chains shelf actions into one jdeferred promise: deleting books or series, and moving them into
 * or out of the secret shelf. Each step waits for the user's answer in a dialog before the next
 * one begins. Every step method appends a DonePipe to the shared promise field and returns this,
 * so calls can be chained, and done registers a final callback. The field starts out resolved, so
 * the first step runs at once. A step that rejects, such as a dialog dismissed without a choice,
 * skips every later pipe and done callback. Database changes go through DB, content removal
 * through AppBook, and analytics events through FirebaseAnalyticsManager.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.event.DataChangeEvent;
import jp.velvaro.mdviewer.data.model.ShelfBook;
import jp.velvaro.mdviewer.data.model.ShelfBook_Table;
import jp.velvaro.mdviewer.data.model.ShelfSeries;
import jp.velvaro.mdviewer.data.model.ShelfSeries_Table;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.main.AppBook;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

@SuppressWarnings("unchecked")
public class LibrarySequence {
    /**
     * Used for every dialog and every string or color lookup, so it must be a context that can
     * show dialogs.
     */
    private Context context;
    private FirebaseAnalyticsManager fam;
    /**
     * Tail of the chain. It starts resolved with this, so the first appended pipe runs
     * immediately, and each then replaces it with the new tail so later steps queue behind earlier
     * ones.
     */
    private Promise<LibrarySequence, Exception, Void> promise = new DeferredObject<LibrarySequence, Exception, Void>().resolve(this);

    public LibrarySequence(Context context) {
        this.context = context;
        this.fam = new FirebaseAnalyticsManager(context);
    }

    /**
     * Wraps each user book in an AppBook and deletes its content. justContent is passed through as
     * given: false from the with-cover choice and true from the without-cover choice.
     */
    private void deleteUserBooks(final ArrayList<UserBook> userBooks, boolean justContent) {
        for (UserBook userBook : userBooks) {
            AppBook appBook = new AppBook(userBook);
            appBook.deleteContent(justContent);
        }
    }

    /**
     * Queues a step that gathers the user books behind ids and then asks how to delete them. The
     * ids are ShelfSeries row ids when seriesMode is true and ShelfBook row ids otherwise. The
     * pipe's promise resolves after either delete choice and rejects if the dialog closes any
     * other way.
     */
    public LibrarySequence deleteBooks(final boolean seriesMode, final long[] ids) {
        promise = promise.then(new DonePipe<LibrarySequence, LibrarySequence, Exception, Void>() {
            @Override
            public Promise<LibrarySequence, Exception, Void> pipeDone(LibrarySequence result) {
                final ArrayList<UserBook> userBooks = new ArrayList<>();

                // Series mode collects every shelf book of each series. For example, ids {7} for a
                // series of three books that each have a user book gives three entries. Books
                // whose loadUserBook returns null are skipped.
                if (seriesMode) {
                    for (long id : ids) {
                        ShelfSeries series = SQLite.select().from(ShelfSeries.class).where(ShelfSeries_Table.id.is(id)).querySingle();
                        for (ShelfBook book : DB.queryShelfBooks(series.getShelfId(), series.getSeriesId()).queryList()) {
                            UserBook userBook = book.loadUserBook();
                            if (userBook != null) userBooks.add(userBook);
                        }
                    }
                } else {
                    for (long id : ids) {
                        ShelfBook book = SQLite.select().from(ShelfBook.class).where(ShelfBook_Table.id.is(id)).querySingle();
                        UserBook userBook = book.loadUserBook();
                        if (userBook != null) userBooks.add(userBook);
                    }
                }

                // Returned from the pipe, so the chain stays paused until a dialog button or
                // dismissal settles it.
                final DeferredObject<LibrarySequence, Exception, Void> deferredObject = new DeferredObject<>();
                new MaterialDialog.Builder(context)
                        .content(R.string.title_delete_book)
                        .positiveText(R.string.delete_with_cover)
                        .negativeText(R.string.delete_without_cover)
                        .neutralText(R.string.cancel)
                        .neutralColor(context.getResources().getColor(R.color.app_text_secondary))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                fam.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_DeleteEventDeleteTheEntireCover);
                                // The positive choice also removes the shelf rows through DB; the
                                // negative choice below leaves them in place.
                                deleteUserBooks(userBooks, false);
                                if (seriesMode) {
                                    DB.deleteShelfSeries(ids);
                                } else {
                                    DB.deleteShelfBooks(ids);
                                }
                                deferredObject.resolve(LibrarySequence.this);
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                fam.logEvent(FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_DeleteEventDeleteLeavingTheCover);
                                deleteUserBooks(userBooks, true);
                                deferredObject.resolve(LibrarySequence.this);
                                // Only the negative branch posts a DataChangeEvent on AppBus,
                                // telling subscribers that content changed while the shelf rows
                                // remain.
                                AppBus.getBus().post(new DataChangeEvent());
                            }
                        })
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // MaterialDialog dismisses itself after a button press too, and by
                                // then the deferred is already resolved, so the isPending check
                                // prevents a second settlement. The neutral cancel button or
                                // closing the dialog rejects with null, which stops the chain.
                                if (deferredObject.isPending()) deferredObject.reject(null);
                            }
                        })
                        .contentGravity(GravityEnum.START)
                        .btnStackedGravity(GravityEnum.START)
                        .buttonsGravity(GravityEnum.START)
                        .stackingBehavior(StackingBehavior.ALWAYS)
                        .show();

                return deferredObject;
            }
        });
        return this;
    }

    /**
     * Adds a callback that runs once every step queued so far has resolved; it never runs if any
     * step rejected. Unlike the step methods it returns nothing, so it ends a call chain.
     */
    public void done(final Runnable runnable) {
        promise = promise.done(new DoneCallback<LibrarySequence>() {
            @Override
            public void onDone(LibrarySequence result) {
                runnable.run();
            }
        });
    }

    /**
     * Queues two pipes. The first asks for confirmation, but only when moving into the secret
     * shelf. The second performs the move through DB, using secret as the target flag, and shows a
     * dialog naming the destination shelf.
     */
    public LibrarySequence reverseBooks(final boolean seriesMode, final boolean secret, final long[] ids) {
        promise = promise.then(new DonePipe<LibrarySequence, LibrarySequence, Exception, Void>() {
            @Override
            public Promise<LibrarySequence, Exception, Void> pipeDone(LibrarySequence result) {
                final DeferredObject<LibrarySequence, Exception, Void> deferredObject = new DeferredObject<>();

                // Moving to the normal shelf needs no confirmation, so this pipe resolves at once
                // and the move pipe follows immediately.
                if (!secret) {
                    return deferredObject.resolve(LibrarySequence.this);
                }

                new MaterialDialog.Builder(context)
                        .content(R.string.title_move_book_to_shelf, context.getString(R.string.secret_shelf))
                        .positiveText(R.string.yes)
                        .negativeText(R.string.no)
                        .negativeColor(context.getResources().getColor(R.color.app_text_secondary))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                deferredObject.resolve(LibrarySequence.this);
                            }
                        })
                        .dismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Choosing no or closing the dialog rejects here, so the move pipe
                                // never runs. After yes the deferred is already resolved and this
                                // listener does nothing.
                                if (deferredObject.isPending()) deferredObject.reject(null);
                            }
                        })
                        .contentGravity(GravityEnum.START)
                        .btnStackedGravity(GravityEnum.START)
                        .buttonsGravity(GravityEnum.START)
                        .show();

                return deferredObject;
            }
        }).then(new DonePipe<LibrarySequence, LibrarySequence, Exception, Void>() {
            @Override
            public Promise<LibrarySequence, Exception, Void> pipeDone(LibrarySequence result) {
                DeferredObject<LibrarySequence, Exception, Void> deferredObject = new DeferredObject<>();

                if (seriesMode) {
                    DB.moveSeriesToShelf(ids, secret);
                } else {
                    DB.moveBooksToShelf(ids, secret);
                }

                // Only the secret-shelf message uses the with-hint string.
                String message = secret ?
                        context.getString(R.string.message_moved_book_to_shelf_with_hint, context.getString(R.string.secret_shelf)) :
                        context.getString(R.string.message_moved_book_to_shelf, context.getString(R.string.normal_shelf));

                new MaterialDialog.Builder(context)
                        .title(R.string.title_moved_book)
                        .content(message)
                        .positiveText(android.R.string.ok)
                        .show();

                // Resolves without waiting for the report dialog, so a done callback can run while
                // that dialog is still showing.
                return deferredObject.resolve(LibrarySequence.this);
            }
        });
        return this;
    }
}
