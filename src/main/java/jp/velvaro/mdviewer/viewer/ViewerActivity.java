/*
 * Hosts the book viewer fragment for one book and reacts to its callbacks. It logs analytics
 * events, offers a resume-position snackbar and an end-of-book menu, and shows error dialogs that
 * close the activity. The book and optional next book arrive as serializable extras built by
 * createIntent. onResume registers with the download event bus and the reading-time bus and
 * onPause unregisters both, so download failures and time-over events only raise dialogs while
 * this screen is in front.
 */
package jp.velvaro.mdviewer.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import jp.velvaro.cominavi.R;
import jp.velvaro.mdbooks.viewer.fragment.ViewerConfig;
import jp.velvaro.mdbooks.viewer.fragment.ViewerFragment;
import jp.velvaro.mdbooks.viewer.fragment.ViewerListener;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;
import jp.velvaro.mdviewer.app.FirebaseAnalyticsManager;
import jp.velvaro.mdviewer.library.BottomSheetListView;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppDialog;
import jp.velvaro.mdviewer.main.AppSequence;
import jp.velvaro.mdviewer.ticket.TicketInfo;
import jp.velvaro.mdviewer.ticket.TicketListDialog;
import jp.velvaro.mdviewer.tracking.Tracking;
import jp.welrovik.contentsdownloader.ContentDownloadTask;
import jp.welrovik.contentsdownloader.ContentsDownloader;

import org.greenrobot.eventbus.Subscribe;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class ViewerActivity extends AppCompatActivity implements ViewerListener {

    /**
     * The book shown here and the one after it; nextBook stays null when there is none.
     */
    private ViewerBook book;
    private ViewerBook nextBook;
    /**
     * True when the viewer was opened as a continuation, which turns off resuming at the last-read
     * page.
     */
    private Boolean isNext = false;
    private ViewerFragment fragment;

    private FirebaseAnalyticsManager analytics;

    /**
     * 前回閲覧位置への移動があった場合のスナックバー
     * 2回目の表示以降出さない
     */
    private Boolean pageJumpShown = false;

    /**
     * CLEAR_TOP clears any activities above an existing viewer in the task instead of stacking
     * another. The next book is attached only when appBook has one, and that extra is what makes
     * the open-next item appear in onReachEnd.
     */
    public static Intent createIntent(Context context, AppBook appBook) {
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("book", new ViewerBook(appBook));
        AppBook nextBook = appBook.nextBook();
        if (nextBook != null) {
            intent.putExtra("next_book", new ViewerBook(nextBook));
        }
        FirebaseCrashlytics.getInstance().log(ViewerActivity.class.getSimpleName() + " open book " + appBook.toString());
        return intent;
    }

    public void showSnackBar(View view, String title, String btn1Text, String btn2Text) {
        LinearLayout.LayoutParams layoutparams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final Snackbar snackbar = Snackbar.make(view, "", Snackbar.LENGTH_LONG);
        // Snackbar生成
        final Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();

        layout.setPadding( 0,0,0 ,0);
        snackbar.getView().setBackgroundColor(
                getResources().getColor(R.color.background_black_alpha80));

        TextView textView = layout.findViewById(R.id.snackbar_text);
        // The default snackbar text is hidden so only the inflated layout, with a title and two
        // buttons, shows inside the snackbar's own layout.
        textView.setVisibility(View.INVISIBLE);

        final View snackbarView = getLayoutInflater().inflate(R.layout.my_snack_bar, null);
        final TextView titleView = snackbarView.findViewById(R.id.snackbar_title);
        titleView.setText(title);

        final TextView firstButton = snackbarView.findViewById(R.id.act_first);
        firstButton.setText(btn1Text);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the viewer to page 0, the cover or foreword.
                fragment.setPageIndex(0l);
            }
        });
        final TextView secondButton = snackbarView.findViewById(R.id.act_second);
        secondButton.setText(btn2Text);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        layout.addView(snackbarView, layoutparams);
        snackbar.show();
    }

    //ViewerListener
    @Override
    public void onChangeSpreadMode(boolean spread) {
        // The spread flag is logged as the string true or false.
        analytics.logEventWithParam( FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_SinglePageModeSpreadMode,
                String.valueOf(spread));
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new FirebaseAnalyticsManager(this);
        setContentView(R.layout.viewer);

        Intent intent = getIntent();
        book = (ViewerBook) intent.getSerializableExtra("book");
        nextBook = (ViewerBook) intent.getSerializableExtra("next_book");
        // A missing extra reads as false, so the viewer then resumes at the last page.
        isNext = intent.getBooleanExtra("isNext", false);

        // After a configuration change the fragment manager restores the fragment under the tag
        // viewer, so a new fragment and config are built only on first creation.
        fragment = (ViewerFragment) getSupportFragmentManager().findFragmentByTag("viewer");
        if (fragment == null) {
            ViewerConfig config;
            // Embedded books, which are samples, get bookmarks and highlights disabled. Other
            // books enable both for fixed and reflow layouts, with the bookmark button on the
            // right and close on the left.
            if (book.isEmbedded()) {
                config = new ViewerConfig.Builder()
                        .setUseLastPage(!isNext)
                        .setBookmarkButtonMode(ViewerConfig.BookmarkButtonMode.DISABLE)
                        .setHighlightMode(ViewerConfig.HighlightMode.DISABLE)
                        .build();
            } else {
                config = new ViewerConfig.Builder()
                        .setUseLastPage(!isNext)
                        .setBookmarkButtonModeFixed(ViewerConfig.BookmarkButtonMode.ENABLE)
                        .setBookmarkButtonModeReflow(ViewerConfig.BookmarkButtonMode.ENABLE)
                        .setHighlightMode(ViewerConfig.HighlightMode.ENABLE)
                        .setBookmarkButtonPosition(ViewerConfig.BookmarkButtonPosition.RIGHT)
                        .setCloseButtonPosition(ViewerConfig.CloseButtonPosition.LEFT)
                        .build();
            }

            fragment = ViewerFragment.newInstance(book, config);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.viewer_fragment, fragment, "viewer")
                    .commit();
        }
    }

    @Override
    public void onDisplayBookmarkList() {
        analytics.logEvent( FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_DisplayTheBookmarkList);
    }

    @Override
    public void onDisplayTOC() {
        analytics.logEvent( FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_DisplayingTheTableOfContentsList);
    }

    @Override
    public void onError(Exception err) {
        // Any viewer error shows a dialog with a close button, and the activity finishes however
        // the dialog ends.
        final AppDialog dialog = new AppDialog(this, err);

        dialog.setNegativeButtonText(R.string.close)
                .show()
                .always(new AlwaysCallback<Void, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, Void resolved, Exception rejected) {
                        finish();
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registrations in onResume; leaving them registered would deliver events
        // to a paused screen.
        ContentsDownloader.getInstance().getEventBus().unregister(this);
        TimeConsumer.getBus().unregister(this);
        releaseResources();
    }

    @Override
    public void onReachEnd() {
        // Bottom sheet listing back to first, close, open next (only when nextBook exists), and
        // cancel.
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.library_bottom_sheet_list);

        final BottomSheetListView listView =  dialog.findViewById(R.id.listViewBottomSheet);
        final TextView listViewBottomSheetTitle =  dialog.findViewById(R.id.listViewBottomSheetTitle);
        listViewBottomSheetTitle.setText(R.string.title_last_page);

        final ArrayList<String> items = new ArrayList<String>();
        items.add(getResources().getString(R.string.back_to_first));
        items.add(getResources().getString(R.string.close_book));

        if (nextBook != null) {
            items.add(getResources().getString(R.string.open_next_book));
        }

        items.add(getResources().getString(R.string.cancel));
        listView.initialize(items);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions shift with the optional item. With no next book the list has 3 items,
                // so position 2 is cancel and the size check catches it. With a next book there
                // are 4: position 2 opens it and position 3 falls through to the last branch.
                if (position == 0) {
                    fragment.setPageIndex(0l);
                    dialog.dismiss();
                } else if (position == 1) {
                    dialog.dismiss();
                    finish();
                } else if (items.size() == 3) {
                    dialog.dismiss();
                } else if (position == 2 && nextBook != null) {
                    // The next book opens through AppSequence, and this activity finishes only
                    // after that queue completes successfully.
                    new AppSequence(ViewerActivity.this)
                            .openBook(nextBook.getBookId(), nextBook.getPath(), true)
                            .catchErrors()
                            .getQueue()
                            .done(new DoneCallback<Void>() {
                                @Override
                                public void onDone(Void result) {
                                    finish();
                                }
                            });
                } else {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    @Override
    public void onReady() {
        // 前回表示位置が 0ページ(表紙か前書き)以上の場合にスナックバーを表示
        if (fragment != null && fragment.getPageIndex() > 0 && !pageJumpShown) {
            // The flag limits the snackbar to one showing per activity instance. The shown number
            // is one-based, so a saved index of 4 appears as page 5.
            pageJumpShown = true;
            showSnackBar(fragment.getView(), String.format("%d ページから", fragment.getPageIndex()+1),  "表紙へ", "x");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A download may have changed state while the activity was unregistered, so the current
        // task is checked first and any failure in the meantime is reported.
        ContentDownloadTask task = ContentsDownloader.getInstance().find(book.getPath());
        if (task != null) {
            onTaskUpdated(task);
        }

        ContentsDownloader.getInstance().getEventBus().register(this);
        TimeConsumer.getBus().register(this);
        // Relies on Tracking.init having run earlier; getInstance returns null before that.
        Tracking.getInstance().trackStringRes(R.string.tracking_screen_viewer, book.getName());
    }

    @Override
    public void onSelectedItemBookmarkList() {
        analytics.logEvent( FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_SelectedOnTheBookmarkList);
    }

    @Override
    public void onSelectedItemTOC() {
        analytics.logEvent( FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_SelectedOnTheTableOfContentsList);

    }

    @Override
    public void onShowPageNavigation() {
        analytics.logEvent( FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_MenuImpressionsWhileReading);
    }

    @Subscribe
    public void onTaskUpdated(final ContentDownloadTask task) {
        // The bus carries every download task, and only the one whose id equals this book's path
        // is handled.
        if (!task.getId().equals(book.getPath())) {
            return;
        }

        // Failed, not-started and cancelled downloads ask whether to retry. The positive button
        // resumes the same task and close finishes the viewer; other statuses are ignored.
        switch (task.getStatus()) {
            case Fail:
            case None:
            case Cancelled:
                AppDialog dialog = new AppDialog(this, task.getException());

                dialog.setPositiveButtonText(R.string.retry)
                        .setNegativeButtonText(R.string.close)
                        .show()
                        .done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void result) {
                                ContentsDownloader.getInstance().resume(task);
                            }
                        })
                        .fail(new FailCallback<Exception>() {
                            @Override
                            public void onFail(Exception result) {
                                finish();
                            }
                        });
                break;
        }
    }

    @Subscribe
    public void onTimeConsumed(TimeConsumer object) {
        // Acts only once the remaining time is zero or less.
        if (object.getRemaining() > 0) {
            return;
        }

        // Shows the time-over notice, then the ticket list for this book's directory. A chosen
        // ticket refreshes the fragment's time consumer so reading can go on, and a failed
        // selection closes the viewer.
        AppDialog dialog = new AppDialog(this);

        dialog.setMessageRes(R.string.ticket_time_over)
                .setPositiveButtonText(android.R.string.ok)
                .show()
                .then(new DonePipe<Void, TicketInfo, Void, Void>() {
                    @Override
                    public Promise<TicketInfo, Void, Void> pipeDone(Void result) {
                        TicketListDialog dialog = new TicketListDialog(ViewerActivity.this, book.getDirectoryName());
                        return dialog.selectTicket();
                    }
                })
                .then(new DoneCallback<TicketInfo>() {
                    @Override
                    public void onDone(TicketInfo result) {
                        // The fragment is looked up by tag again here rather than read from the
                        // field.
                        ViewerFragment fragment = (ViewerFragment) getSupportFragmentManager().findFragmentByTag("viewer");
                        if (fragment != null) {
                            fragment.refreshTimeConsumer();
                        }
                    }
                }, new FailCallback<Void>() {
                    @Override
                    public void onFail(Void result) {
                        finish();
                    }
                });
    }

    @Override
    public void onTraitSeekBar() {
        analytics.logEvent( FirebaseAnalyticsManager.FBAEventLogTypes.FBAELT_SeekBarsUsed);
    }

    @Override
    public void onPageViewportChange(int[] reserve) {
   }

    private void releaseResources() {

    }

}
