/*
 * Hosts a book reader screen: it builds a page viewer child fragment for the Book passed in its
 * arguments, wires the header, footer, vertical toolbar, seek bars and guide overlays around it,
 * and drives them from the viewer's callbacks. Control flows from onViewCreated either to a
 * PageViewerFactory or to a child restored by tag. A factory result is committed through
 * CommitHandler when the fragment is paused. The child then reports parse results, page changes
 * and taps to PageViewListener. Bar visibility follows the window's system UI flags: setUiVisible
 * writes the flags and the decor view listener fades the bars in or out. The fields parsed,
 * pageViewer, textViewer and bookmarkButtonState gate most actions, and host events pass through
 * ViewerListenerProxy, which prefers an explicitly set listener over the attaching context.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.TextViewer;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.model.StorageProxy;
import jp.velvaro.mdbooks.viewer.preference.TextPreferencesActivity;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;
import jp.velvaro.mdbooks.viewer.widget.ColoredStateListDrawable;
import jp.velvaro.mdbooks.viewer.widget.ToggleImageButton;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Keep
public class ViewerFragment extends Fragment implements Viewer {

    /**
     * Name of the guide shown while the vertical toolbar is visible; toggleGuide compares it with
     * GuideFragment.getName() to tell which guide is on screen.
     */
    private final static String GUIDE_VERTICAL_TOOLBAR = "VerticalToolbar";
    /**
     * SharedPreferences file that holds the vertical toolbar offset.
     */
    private final static String PREFERENCE_NAME = "MDBViewer";
    /**
     * Key for the vertical toolbar's horizontal translation, written when a drag ends and read
     * back in onCreateView.
     */
    private final static String VERTICAL_TOOLBAR_OFFSET = "VerticalToolbarOffset";
    /**
     * The only message CommitHandler acts on; it is sent when the page viewer arrives while the
     * handler is paused.
     */
    static final int MSG_COMMIT_PAGEVIEW = 1;


    private Book book;
    private Storage storage;
    /**
     * Opened in onCreate and closed in onDestroy; it stays null if opening failed, which onDestroy
     * checks.
     */
    private ContentReader reader;

    private Toolbar toolbar;
    private Toolbar floatingToolbar;
    private View header;
    private View footer;
    private View verticalToolbar;
    private View timeHeader;
    private ImageButton closeButton;
    private ToggleImageButton bookmarkButton;
    private ViewGroup headerCenterView;
    private ToggleImageButton spreadButton;
    private ImageButton backButton;

    private ImageButton textButton;
    private ImageButton searchLeftButton;
    private ImageButton searchRightButton;
    private SeekBar seekBar;
    private TextView page;

    private SeekBar verticalSeekBar;
    private TextView verticalPage;

    private ImageView timeIcon;
    private TextView timeLabel;
    @DrawableRes
    private int timeIconRes;

    /**
     * Set once the factory delivers a viewer or a restored child is found; the page getters return
     * 0 while it is null.
     */
    private PageViewerFragment pageViewer;
    /**
     * Same object as pageViewer when that is a TextViewer, else null; a non-null value puts the
     * screen in text mode, with no spread button, no guides and no vertical toolbar.
     */
    private TextViewer textViewer;

    /**
     * Runs the delayed auto-hide after seek bar use; its callbacks are cleared on pause and when
     * navigation opens.
     */
    private Handler uiHandler;
    /**
     * Set when the spread button is pressed in portrait, so toggleGuide picks the spread-mode
     * guide.
     */
    private boolean spreadButtonPressed;
    /**
     * True after the viewer reports any parse result, even a failed one; timers, guides, last-page
     * saving and bar display driven by system UI wait for it.
     */
    private boolean parsed;


    private SharedPreferences preferences;
    private ViewerConfig viewerConfig;
    /**
     * Starts as HIDE so the bookmark button stays hidden until onParseResult picks the reflow or
     * fixed mode from viewerConfig.
     */
    private ViewerConfig.BookmarkButtonMode bookmarkButtonState = ViewerConfig.BookmarkButtonMode.HIDE;

    /**
     * Supplies the window decor view whose system UI flags drive bar visibility; it can be
     * replaced through setDecorViewResolver.
     */
    private DecorViewResolver decorViewResolver = new WindowDecorViewResolver();
    /**
     * Bookmarks grouped by page index, each entry a list because several stored locators can share
     * one page; the bookmark button is checked when the current page has an entry.
     */
    private LongSparseArray<ArrayList<PageLocator>> bookmarkMap = new LongSparseArray<>();

    /**
     * Guide instances created per view. toggleGuide reads a field when it picks that guide and
     * then sets it to null, so a guide not already on screen is offered once per created view.
     */
    private GuideFragment universalFlickGuide;
    private GuideFragment verticalToolbarGuide;
    private GuideFragment spreadModeGuide;

    private TimeConsumer timeConsumer;
    private PageViewerFactory pageViewerFactory;
    /**
     * Optional view set by the host and added to the header's center area in onCreateView.
     */
    private View viewerHeaderCenterView;

    /// ハンドラ
    private ViewerListenerProxy listener = new ViewerListenerProxy();
    /**
     * Created in onCreateView, paused in onPause and resumed in onResume; it carries the deferred
     * commit of the page viewer.
     */
    private CommitHandler handler;

    /**
     * Performs the page viewer commit that PageViewerFactoryListener defers while the handler is
     * paused, with the same steps as the direct path: add the child under TAG_FRAGMENT_PAGE,
     * refresh the timer, load the viewer, then cancel and drop the factory.
     */
    private static class CommitHandler extends PauseHandler {
        /**
         * Weak, so a queued message does not hold the fragment; a cleared reference makes
         * processMessage do nothing.
         */
        private final WeakReference<ViewerFragment> fragmentRef;

        private CommitHandler(ViewerFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void processMessage(Message message) {
            final ViewerFragment fragment = this.fragmentRef.get();
            if (message.what != MSG_COMMIT_PAGEVIEW || fragment == null) {
                return;
            }
            fragment.getChildFragmentManager().beginTransaction()
                    .add(R.id.page_container, fragment.pageViewer, ViewerFragment.TAG_FRAGMENT_PAGE)
                    .commit();
            fragment.refreshTimeConsumer();
            fragment.setupPageViewer();

            fragment.pageViewerFactory.cancel();
            fragment.pageViewerFactory = null;
        }
    }

    /// 定数

    private static final int REQUEST_CODE_NAVIGATION = 0;
    /**
     * Request codes matched in onActivityResult: navigation uses 0 through setTargetFragment and
     * text settings use 1 through startActivityForResult.
     */
    private static final int REQUEST_CODE_TEXT_PREFERENCES = 1;

    /// System UI
    // UI の表示状態に応じたシステム UI フラグを返す
    @SuppressWarnings("deprecation")
    private int getUIVisibility(boolean visible) {
        // Layout flags are always set, so content lays out behind the system bars and does not
        // shift when they toggle; the hide-navigation layout flag is added only from API 19.
        int visibility = Build.VERSION.SDK_INT >= 19 ?
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN :
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        // Hiding adds low profile and fullscreen, and from API 19 it also hides the navigation bar
        // with sticky immersive mode. For example, visible=false on API 21 yields the three layout
        // flags plus all four hiding flags.
        if (!visible) {
            visibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= 19) {
                visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
        }

        return visibility;
    }

    /**
     * Stores the book and an optional config as serializable arguments; a null config is replaced
     * by the builder defaults in onCreateView.
     */
    @Keep
    public static ViewerFragment newInstance(@NonNull Book book, @Nullable ViewerConfig config) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_BOOK, book);
        args.putSerializable(ARG_CONFIG, config);
        ViewerFragment fragment = new ViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /// 定数・Intent
    private static final String ARG_BOOK = "book";
    private static final String ARG_CONFIG = "config";

    /**
     * Tag of the page viewer child; onViewCreated looks it up to reuse a viewer kept by the child
     * fragment manager.
     */
    private static final String TAG_FRAGMENT_PAGE = "page";

    /**
     * Extra carrying the PageLocator chosen in navigation.
     */
    private static final String EXTRA_PAGE_LOCATOR = "pageLocator";

    /// 定数・ガイド
    private static final String GUIDE = "Guide";
    /**
     * Back stack name shared by all guide transactions, so toggleGuide can pop whichever guide is
     * showing.
     */
    private static final String GUIDE_SPREAD_MODE = "SpreadMode";
    private static final String GUIDE_UNIVERSAL_FLICK = "UniversalFlick";

    /// インテント

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Navigation result: a locator with neither page index nor id stands for a text search and
        // is searched only if it has text, while any other locator goes to jumpTo. The pop then
        // removes the navigation fragment.
        if (requestCode == REQUEST_CODE_NAVIGATION) {
            PageLocator locator = (PageLocator) data.getSerializableExtra(EXTRA_PAGE_LOCATOR);
            if (locator.getPageIndex() == null && locator.getPageId() == null) {
                if (locator.getText() != null) {
                    search(locator.getText());
                }
            } else {
                pageViewer.jumpTo(locator, false);
            }
            getChildFragmentManager().popBackStack();
        }
        // Returning from the text settings screen started by TextHandler makes the text viewer lay
        // out its text again.
        if (requestCode == REQUEST_CODE_TEXT_PREFERENCES) {
            textViewer.invalidateLayout();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity becomes the fallback listener; one set with setListener takes
        // precedence in ViewerListenerProxy.
        if (context instanceof ViewerListener) {
            this.listener.attachedListener = (ViewerListener) context;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBookmarkRemove(StorageProxy.BookmarkRemoveEvent event) {
        // A bookmark removed elsewhere: storage is recreated from the book before refreshBookmarks
        // reads bookmarks from it.
        this.storage = this.book.createStorage();
        // ブックマークを更新
        refreshBookmarks();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a configuration change, and only once the viewer is ready, the bars are hidden and
        // the guide is chosen again, since the vertical toolbar and guide choice both depend on
        // portrait orientation.
        if (isReady()) {
            setVerticalToolbarVisibility(false);
            setUiVisible(false);
            toggleGuide();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The book must be in the arguments; storage and reader both come from it.
        book = (Book) getArguments().getSerializable(ARG_BOOK);
        storage = book.createStorage();
        // If the reader cannot be opened, the error goes to the listener and the method returns
        // with reader still null.
        try {
            reader = book.createContentReader();
        } catch (IOException e) {
            listener.onError(e);
            return;
        }

        // From Android P the window may draw into short-edge display cutouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the viewer theme whatever the host theme is; this themed context is also
        // used for preferences and guides.
        Context context = new ContextThemeWrapper(getActivity(), R.style.ViewerTheme);
        inflater = inflater.cloneInContext(context);

        viewerConfig = (ViewerConfig) getArguments().getSerializable(ARG_CONFIG);
        if (viewerConfig == null) {
            viewerConfig = new ViewerConfig.Builder().build();
        }

        // uiHandler serves delayed UI hides, while handler defers the page viewer commit while
        // paused.
        uiHandler = new Handler();
        handler = new CommitHandler(this);
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        View view = inflater.inflate(R.layout.viewer_reader, container, false);
        this.header = view.findViewById(R.id.header_bar);
        this.footer = view.findViewById(R.id.footer_bar);

        this.verticalToolbar = view.findViewById(R.id.vertical_toolbar);
        // Restores the position the user last dragged the vertical toolbar to, or 0 when none was
        // saved.
        this.verticalToolbar.setTranslationX(preferences.getInt(VERTICAL_TOOLBAR_OFFSET, 0));

        this.toolbar = view.findViewById(R.id.header_toolbar);
        this.closeButton = view.findViewById(R.id.close_button);
        // The close button sits at the toolbar's end for RIGHT and at its start for any other
        // position.
        if (viewerConfig.closeButtonPosition == ViewerConfig.CloseButtonPosition.RIGHT) {
          Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
          layoutParams.gravity = Gravity.END;
            this.closeButton.setLayoutParams(layoutParams);
        } else {
          Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
          layoutParams.gravity = Gravity.START;
            this.closeButton.setLayoutParams(layoutParams);
        }

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a text viewer showing search highlights, the first press leaves search
                // mode: the search arrows hide, the bookmark button returns as its mode says and
                // the viewer refreshes. Only a later press closes.
                if (pageViewer instanceof TextViewer && textViewer.hasHighlights()) {
                  searchRightButton.setVisibility(View.GONE);
                  searchLeftButton.setVisibility(View.GONE);
                  bookmarkButton.setVisibility(bookmarkButtonState == ViewerConfig.BookmarkButtonMode.HIDE
                            ? View.GONE
                            : View.VISIBLE);
                    textViewer.refresh();
                } else {
                    listener.onClose();
                }
            }
        });

        // The bookmark icon is tinted from a color state list, so its checked state shows in
        // color.
        ColoredStateListDrawable drawable = new ColoredStateListDrawable(getResources().getDrawable(R.drawable.viewer_bookmark));
        drawable.setTintColorStateList(getResources().getColorStateList(R.color.viewer_bookmark_tint));
        this.bookmarkButton = view.findViewById(R.id.bookmark_button);
        this.bookmarkButton.setImageDrawable(drawable);
        this.bookmarkButton.setOnClickListener(new BookmarkHandler());
        this.bookmarkButton.setVisibility(bookmarkButtonState == ViewerConfig.BookmarkButtonMode.HIDE
                ? View.GONE
                : View.VISIBLE);
        // The bookmark button goes to the start for LEFT and to the end otherwise.
        if (viewerConfig.bookmarkButtonPosition == ViewerConfig.BookmarkButtonPosition.LEFT) {
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.START;
            this.bookmarkButton.setLayoutParams(layoutParams);
        } else {
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.END;
            this.bookmarkButton.setLayoutParams(layoutParams);
        }

        this.headerCenterView = view.findViewById(R.id.header_center);
        // A center view set with setViewerHeaderCenterView before this point is shown in the
        // header.
        if (viewerHeaderCenterView != null) {
            this.headerCenterView.setVisibility(View.VISIBLE);
            this.headerCenterView.addView(viewerHeaderCenterView);
        }

        this.spreadButton = view.findViewById(R.id.spread_button);
        this.spreadButton.setOnClickListener(new SpreadHandler());

        this.backButton = view.findViewById(R.id.back_button);
        this.backButton.setOnClickListener(new BackHandler());
        // The back button starts disabled; a link jump or BackHandler enables it when the position
        // is above 0.
        this.backButton.setEnabled(false);
        this.backButton.setColorFilter(0xcc808080);

        this.textButton = view.findViewById(R.id.text_button);
        this.textButton.setOnClickListener(new TextHandler());

        // Both search arrows get the foreground color drawn over their drawables.
        int searchArrowColor = getResources().getColor(R.color.viewer_foreground);

        // One listener serves both arrows and tells them apart by view id.
        View.OnClickListener btnListener = new SearchButtonOnClickListener();

        this.searchLeftButton = view.findViewById(R.id.search_left_button);
        this.searchLeftButton.getDrawable().setColorFilter(searchArrowColor, PorterDuff.Mode.SRC_ATOP);
        this.searchLeftButton.setOnClickListener(btnListener);

        this.searchRightButton = view.findViewById(R.id.search_right_button);
        this.searchRightButton.getDrawable().setColorFilter(searchArrowColor, PorterDuff.Mode.SRC_ATOP);
        this.searchRightButton.setOnClickListener(btnListener);

        // The thumb and line are tinted through compat wrappers; the vertical bar later gets a
        // separate thumb instance from the constant state rather than the same object.
        Drawable thumb = getResources().getDrawable(R.drawable.viewer_seek_thumb);
        DrawableCompat.setTint(DrawableCompat.wrap(thumb), getResources().getColor(R.color.viewer_foreground));
        Drawable line = getResources().getDrawable(R.drawable.viewer_seek_line);
        DrawableCompat.setTint(DrawableCompat.wrap(line), getResources().getColor(R.color.viewer_seek_line));

        this.seekBar = view.findViewById(R.id.seek_bar);
        // Both seek bars stay disabled until a successful parse result enables them.
        this.seekBar.setEnabled(false);
        // The flag tells SeekHandler which bar it serves, and it is passed on to scrollToOffset.
        this.seekBar.setOnSeekBarChangeListener(new SeekHandler(false));
        this.seekBar.setThumb(thumb);
        this.seekBar.setProgressDrawable(line);
        this.page = view.findViewById(R.id.page_number);

        // Dragging the vertical toolbar moves it sideways and snaps it on release; see
        // VerticalToolbarHandler.
        view.findViewById(R.id.vertical_toolbar).setOnTouchListener(new VerticalToolbarHandler());

        Drawable verticalLine = getResources().getDrawable(R.drawable.viewer_seek_line);
        DrawableCompat.setTint(DrawableCompat.wrap(verticalLine), getResources().getColor(R.color.viewer_seek_line));
        this.verticalSeekBar = view.findViewById(R.id.vertical_seek_bar);
        this.verticalSeekBar.setEnabled(false);
        this.verticalSeekBar.setOnSeekBarChangeListener(new SeekHandler(true));
        this.verticalSeekBar.setThumb(thumb.getConstantState().newDrawable());
        this.verticalSeekBar.setProgressDrawable(verticalLine);
        this.verticalPage = view.findViewById(R.id.vertical_page_number);

        this.floatingToolbar = view.findViewById(R.id.floating_toolbar);
        // The floating toolbar can be dragged anywhere by touch.
        this.floatingToolbar.setOnTouchListener(new FloatingToolbarHandler());

        view.findViewById(R.id.navigation_button).setOnClickListener(new NavigationHandler());

        this.timeHeader = view.findViewById(R.id.time_header);
        this.timeIcon = this.timeHeader.findViewById(R.id.time_icon);
        this.timeLabel = this.timeHeader.findViewById(R.id.time_label);

        // Guide fragments are made here with their names and layouts and handed out later by
        // toggleGuide.
        this.universalFlickGuide = GuideFragment.newInstance(context, GUIDE_UNIVERSAL_FLICK, R.layout.viewer_guide_universal_flick);
        this.verticalToolbarGuide = GuideFragment.newInstance(context, GUIDE_VERTICAL_TOOLBAR, R.layout.viewer_guide_vertical_toolbar);
        this.spreadModeGuide = GuideFragment.newInstance(context, GUIDE_SPREAD_MODE, R.layout.viewer_guide_spread_mode);

        setHasOptionsMenu(true);

        // The root view takes focus so it receives key events for the BACK handling below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        FragmentManager manager = getChildFragmentManager();
                        // With an empty child back stack, returning false leaves BACK to the host.
                        // Otherwise both key events are taken and one child entry, such as
                        // navigation or a guide, is popped on key up.
                        if (manager.getBackStackEntryCount() <= 0) {
                            return false;
                        } else {
                            // 子フラグメントが表示されている場合はバックスタックを戻す
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                manager.popBackStack();
                            }
                            return true;
                        }

                    default:
                        return false;
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // There is nothing to close when onCreate failed to open the reader.
        if (this.reader == null) {
            return;
        }

        // Close errors are ignored, and the reference is dropped either way.
        try {
            this.reader.close();
        } catch (IOException e) {
        }
        this.reader = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The viewer's cache data is stored so the next load can pass it back through
        // storage.getCacheData().
        if (this.pageViewer != null) {
            String cacheData = this.pageViewer.getCacheData();
            this.storage.setCacheData(cacheData);
        }

        // A factory still running when the view goes away is cancelled and dropped.
        if (this.pageViewerFactory != null) {
            this.pageViewerFactory.cancel();
            this.pageViewerFactory = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity listener, so later events reach only an explicit listener, if one is
        // set.
        listener.attachedListener = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHighlightRemove(StorageProxy.HighlightRemoveEvent event) {
        // A removed highlight is passed to the text viewer's search by its id.
        textViewer.search(event.id);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the handler makes PageViewerFactoryListener defer its commit to CommitHandler.
        handler.pause();

        // System UI changes are ignored while paused; onResume registers a new listener.
        View decorView = this.decorViewResolver.getDecorView();
        if (decorView != null) {
            decorView.setOnSystemUiVisibilityChangeListener(null);
        }
        // Drops a pending auto-hide from the seek bars.
        this.uiHandler.removeCallbacksAndMessages(null);

        // The current location is saved as the last page only when the config asks for it and a
        // parse result has arrived.
        if (viewerConfig.isUseLastPage() && this.pageViewer != null && this.parsed) {
            this.storage.setLastPage(pageViewer.getCurrentLocator());
        }

        // The timer stops and the bus stops delivering TimeConsumer events until onResume.
        stopTimeConsume();
        TimeConsumer.getBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause: it listens to system UI again, resumes deferred commits, re-chooses the
        // guide and restarts the timer, which still waits for parsing.
        View decorView = this.decorViewResolver.getDecorView();
        if (decorView != null) {
            decorView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener());
        }

        handler.resume();
        toggleGuide();
        TimeConsumer.getBus().register(this);
        startTimeConsume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bookmark and highlight removal events are received only between onStart and onStop.
        StorageProxy.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        StorageProxy.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeConsumed(TimeConsumer timeConsumer) {
        // Bus events are ignored until refreshTimeConsumer has made a timer. Remaining seconds
        // show as minutes and seconds, so 125 becomes 02:05, and the label color marks a stopped
        // timer.
        if (this.timeConsumer == null) {
            return;
        }

        boolean stopped = !timeConsumer.isConsuming();
        int remaining = timeConsumer.getRemaining();
        this.timeLabel.setText(String.format("%02d:%02d", remaining / 60, remaining % 60));
        this.timeLabel.setTextColor(
                getResources().getColor(stopped ? R.color.viewer_time_label_stopped : R.color.viewer_time_label)
        );

        @DrawableRes int res = stopped ? R.drawable.viewer_time_stopped : R.drawable.viewer_time_running;
        // The icon is rebuilt only when the running or stopped state changes; mutate keeps the
        // tint from reaching other users of the same drawable.
        if (this.timeIconRes == res) {
            return;
        }

        this.timeIconRes = res;
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(res)).mutate();
        DrawableCompat.setTint(drawable, getResources().getColor(R.color.viewer_time_icon));
        this.timeIcon.setImageDrawable(drawable);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A child kept across recreation is found by tag and reused; otherwise a PageViewerFactory
        // builds one and reports to PageViewerFactoryListener.
        pageViewer = (PageViewerFragment) getChildFragmentManager().findFragmentByTag(TAG_FRAGMENT_PAGE);
        if (pageViewer == null) {
            pageViewerFactory = new PageViewerFactory();
            pageViewerFactory.start(reader, new PageViewerFactoryListener());
        } else {
            // A restored text viewer gets the same text-mode setup as a new one, then loads the
            // stored last page and cache, and the timer is refreshed.
            if (pageViewer instanceof TextViewer) {
                textViewer = (TextViewer) pageViewer;
                textViewer.setHighlights(storage.getHighlights());
                spreadButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                textButton.setVisibility(View.VISIBLE);
            }

            pageViewer.setListener(new PageViewListener());
            final PageLocator pageLocator = storage.getLastPage();
            String cacheData = storage.getCacheData();
            pageViewer.load(getActivity(), reader, pageLocator, cacheData);
            refreshTimeConsumer();
        }
    }

    /**
     * Rebuilds bookmarkMap from storage, emptying it when bookmarks are not ENABLE or none are
     * stored. For page viewers each locator is grouped under its page index, so two bookmarks on
     * page 4 give one entry holding both. With a text viewer the button is updated first, each
     * locator is only passed to findPageIndex, and the map stays empty.
     */
    void refreshBookmarks() {
        final boolean hasBookmark = bookmarkButtonState == ViewerConfig.BookmarkButtonMode.ENABLE;
        if (!hasBookmark) {
            bookmarkMap = new LongSparseArray<>(0);
            return;
        }
        List<? extends PageLocator> locators = this.storage.getBookmarks();
        if (locators == null) {
            bookmarkMap = new LongSparseArray<>(0);
            return;
        }

        bookmarkMap = new LongSparseArray<>(locators.size());

        if (this.textViewer == null) {
            for (PageLocator locator : locators) {
                ArrayList<PageLocator> pageLocators = bookmarkMap.get(locator.getPageIndex());
                if (pageLocators == null) {
                    pageLocators = new ArrayList<>(1);
                }
                pageLocators.add(locator);
                bookmarkMap.put(locator.getPageIndex(), pageLocators);
            }
            updateBookmarkButton();
        } else {
            updateBookmarkButton();

            for (PageLocator locator : locators) {
                this.textViewer.findPageIndex(locator, new TextViewer.GetPageIndexCallback() {});
            }
        }
    }

    /**
     * Gets a timer from the book in the arguments and hides the time header when there is none.
     * Otherwise the header shows, the timer starts if parsing is done, and calling onTimeConsumed
     * directly fills the label at once.
     */
    public void refreshTimeConsumer() {
        this.timeConsumer = ((Book) getArguments().getSerializable(ARG_BOOK)).createTimeConsumer();
        if (this.timeConsumer == null) {
            this.timeHeader.setVisibility(View.GONE);
            return;
        }

        this.timeHeader.setVisibility(View.VISIBLE);
        startTimeConsume();
        onTimeConsumed(this.timeConsumer);
    }

    public void setDecorViewResolver(DecorViewResolver decorViewResolver) {
        this.decorViewResolver = decorViewResolver;
    }

    @Override
    public void setListener(ViewerListener viewerListener) {
        // The explicit listener wins over the attached activity in every proxied callback, and it
        // is what getListener returns.
        this.listener.explicitListener = viewerListener;
    }

    @Override
    public void setPageIndex(long pageIndex) {
        // Ignored until the viewer exists; it passes true where setPageIndexNoScroll passes false.
        if (this.pageViewer == null) {
            return;
        }
        this.pageViewer.showPage(pageIndex, true);
    }

    public void setPageIndexNoScroll(long pageIndex) {
        if (this.pageViewer == null) {
            return;
        }
        this.pageViewer.showPage(pageIndex, false);
    }

    @Override
    public void setUiVisible(boolean visible) {
        // Returns early when detached, and while a child such as navigation or a guide is on the
        // back stack.
        if (!isAdded()) {
            return;
        }
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            // 子フラグメント表示中は不要
            return;
        }

        // Only the window flags change here; the bars follow through
        // OnSystemUiVisibilityChangeListener, which checks the FULLSCREEN flag.
        int visibility = getUIVisibility(visible);

        View decorView = this.decorViewResolver.getDecorView();
        if (decorView != null) {
            decorView.setSystemUiVisibility(visibility);
        }
    }

    /**
     * Has effect only when called before onCreateView, which adds the view to the header.
     */
    public void setViewerHeaderCenterView(View viewerHeaderCenterView) {
        this.viewerHeaderCenterView = viewerHeaderCenterView;
    }

    void setupPageViewer() {
        PageLocator pageLocator;
        // With last-page use off, the viewer gets a locator whose index, id and text are all null.
        if (viewerConfig.isUseLastPage()) {
            pageLocator = storage.getLastPage();
        } else {
            pageLocator = new PageLocator() {
                @Override
                public String getPageId() {
                    return null;
                }

                @Override
                public Long getPageIndex() {
                    return null;
                }

                @Override
                public String getText() {
                    return null;
                }
            };
        }
        String cacheData = storage.getCacheData();
        this.pageViewer.load(getActivity(), reader, pageLocator, cacheData);
    }

    private void setVisibility(final View target, final boolean visible) {
        // Compares only the visible state, so INVISIBLE counts the same as GONE.
        if ((target.getVisibility() == View.VISIBLE) == visible) {
            // 表示状態を変える必要が無いときは何もしない
            return;
        }

        // Made visible first so both fade-in and fade-out are drawn; the final state is set when
        // the 200 ms fade ends.
        target.setVisibility(View.VISIBLE);

        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "alpha", visible ? 0 : 1, visible ? 1 : 0)
                .setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                target.setVisibility(visible ? View.VISIBLE : View.GONE);
                // Guide choice depends on the vertical toolbar's visibility, so it is made again
                // once that toolbar's fade ends.
                if (target == ViewerFragment.this.verticalToolbar) {
                    toggleGuide();
                }
            }
        });
        animator.start();
    }

    private void startTimeConsume() {
        // The timer runs only after a parse result.
        if (parsed && this.timeConsumer != null) {
            this.timeConsumer.start();
        }
    }

    private void stopTimeConsume() {
        if (this.timeConsumer == null) {
            return;
        }
        this.timeConsumer.stop();
    }

    private void toggleGuide() {
        // Guides are shown only while resumed, after parsing, and for non-text viewers.
        if (!isResumed() || !parsed) {
            return;
        }

        if (pageViewer == null || textViewer != null) {
            return;
        }

        // Guides now on screen: the flick and spread-mode guides live in guide_container, and the
        // vertical toolbar guide lives in vertical_guide_container.
        GuideFragment uniFlick = (GuideFragment) getChildFragmentManager()
                .findFragmentById(R.id.guide_container);
        GuideFragment vertToolbar = (GuideFragment) getChildFragmentManager()
                .findFragmentById(R.id.vertical_guide_container);

        boolean portrait = isPortrait();

        GuideFragment next = null;

        // Portrait priority is the spread-mode guide after a spread press, then the vertical
        // toolbar guide while that toolbar is visible, else the universal flick guide; a matching
        // guide already on screen is kept as next. In landscape next stays null.
        if (portrait) {
            if (this.spreadButtonPressed) {
                if (!(uniFlick != null && uniFlick.getName().equals(GUIDE_SPREAD_MODE))) {
                    next = this.spreadModeGuide;
                } else {
                    next = uniFlick;
                }
                this.spreadModeGuide = null;
            } else {
                if (this.verticalToolbar.getVisibility() == View.VISIBLE) {
                    if (!(vertToolbar != null && vertToolbar.getName().equals(GUIDE_VERTICAL_TOOLBAR))) {
                        next = this.verticalToolbarGuide;
                    } else {
                        next = vertToolbar;
                    }
                    this.verticalToolbarGuide = null;
                } else {
                    if (!(uniFlick != null && uniFlick.getName().equals(GUIDE_UNIVERSAL_FLICK))) {
                        next = this.universalFlickGuide;
                    } else {
                        next = uniFlick;
                    }
                    this.universalFlickGuide = null;
                }
            }
        }

        // A guide on screen that differs from next, or any guide when next is null, is removed by
        // popping the GUIDE entry. A new guide is added only when none is showing, so switching
        // guides takes two calls.
        if (uniFlick != null) {
            if (next == null || !next.getName().equals(uniFlick.getName())) {
                getChildFragmentManager().popBackStack(GUIDE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } else if (vertToolbar != null) {
            if (next == null || !next.getName().equals(vertToolbar.getName())) {
                getChildFragmentManager().popBackStack(GUIDE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } else if (next != null) {
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // The vertical toolbar guide is added at R.id.vertical_guide_container and the others at
            // R.id.guide_container, matching the lookups above.
            if (next.getName().equals(GUIDE_VERTICAL_TOOLBAR)) {
                transaction.add(R.id.vertical_guide_container, next);
            } else {
                transaction.add(R.id.guide_container, next);
            }
            // Added under GUIDE so BACK or the pops above remove it, with a fade.
            transaction.addToBackStack(GUIDE)
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .commit();
        }
    }

    private void updateBookmarkButton() {
        // Outside ENABLE the button's checked state is left unchanged.
        if (bookmarkButtonState != ViewerConfig.BookmarkButtonMode.ENABLE) {
            return;
        }

        long pageIndex = getPageIndex();

        // Checked when the current page has any bookmark entry.
        boolean checked = this.bookmarkMap.get(pageIndex) != null;
        this.bookmarkButton.setChecked(checked);
    }

    private void updatePageText(int pageIndex) {
        // Shows 1-based numbers against max+1, so index 4 with max 9 gives 5/10; the vertical bar
        // shows the same text on two lines.
        this.page.setText(String.format("%d/%d", pageIndex + 1, seekBar.getMax() + 1));
        this.verticalPage.setText(String.format("%d\n/%d", pageIndex + 1, this.verticalSeekBar.getMax() + 1));
    }

    private boolean isUiVisible(int systemUiVisibility) {
        // System UI counts as visible when the FULLSCREEN flag is clear, so a zero flag set means
        // visible.
        return (systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
    }
    /**
     * The bars fade together, and the host hears onShowPageNavigation only when they show.
     */
    private void setUiVisibility(boolean isUIVisible) {
        if (isUIVisible) {
            listener.onShowPageNavigation();
        }
        setHeaderVisibility(isUIVisible);
        setFooterVisibility(isUIVisible);
        setVerticalToolbarVisibility(isUIVisible);
    }

    private void setFooterVisibility(boolean isUIVisible) {
        setVisibility(this.footer, isUIVisible);
    }

    private void setVerticalToolbarVisibility(boolean isUIVisible) {
        // The vertical toolbar needs visible UI, a loaded viewer with spreads off, a non-text
        // viewer and portrait orientation.
        setVisibility(this.verticalToolbar, isUIVisible && this.pageViewer != null
                && !this.pageViewer.isSpreadEnabled() && textViewer == null && isPortrait());
    }

    private void setHeaderVisibility(boolean isUIVisible) {
        setVisibility(this.header, isUIVisible);
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Enters search mode: the arrows appear and the bookmark button hides until the close button
     * leaves search mode.
     */
    private void search(String query) {
        this.textViewer.search(query);
        this.bookmarkButton.setVisibility(View.GONE);
        this.searchRightButton.setVisibility(View.VISIBLE);
        this.searchLeftButton.setVisibility(View.VISIBLE);
    }

    @Override
    public ViewerListener getListener() {
        // Returns only the listener set with setListener, never the attached activity.
        return listener.explicitListener;
    }

    @Override
    public long getPageCount() {
        // 0 while no viewer exists.
        if (this.pageViewer == null) {
            return 0;
        }
        return this.pageViewer.getPageCount();
    }

    @Override
    public long getPageIndex() {
        if (this.pageViewer == null) {
            return 0;
        }
        return this.pageViewer.getPageIndex();
    }

    @Override
    public long getTotalPageCount() {
        if (this.pageViewer == null) {
            return 0;
        }
        return this.pageViewer.getTotalPageCount();
    }

    @Override
    public boolean isReady() {
        // False until a viewer exists and reports itself ready.
        final boolean hasPager = this.pageViewer != null;

        return hasPager && this.pageViewer.isReady();
    }

    @Override
    public boolean isUiVisible() {
        View decorView = this.decorViewResolver.getDecorView();
        if (decorView == null) {
            return false;
        }
        return isUiVisible(decorView.getSystemUiVisibility());
    }

    private class WindowDecorViewResolver implements DecorViewResolver {
        @Nullable
        @Override
        public View getDecorView() {
            // Returns null when the fragment is not attached or the activity has no window, and
            // callers check for that.
            Activity activity = getActivity();
            Window window = activity == null ? null : activity.getWindow();
            return window != null ? window.getDecorView() : null;
        }
    }

    /// ハンドラ
    private class BackHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Calls close on the viewer that is showing, then enables back only while its current
            // position stays above 0.
            if (pageViewer instanceof TextViewer) {
                textViewer.close();
                if (textViewer.getCurrentPosition() > 0) {
                    backButton.setEnabled(true);
                    backButton.setColorFilter(null);
                } else {
                    backButton.setEnabled(false);
                    backButton.setColorFilter(0xcc808080);
                }
            } else {
                pageViewer.close();
                if (pageViewer.getCurrentPosition() > 0) {
                    backButton.setEnabled(true);
                    backButton.setColorFilter(null);
                } else {
                    backButton.setEnabled(false);
                    backButton.setColorFilter(0xcc808080);
                }
            }
        }
    }

    private class BookmarkHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // Toggles the bookmark for the current page. If the page has entries, all their
            // locators are removed from storage and the map; otherwise the current locator is
            // stored and put under the page index. The button and a toast report the new state.
            long pageIndex = pageViewer.getPageIndex();
            ArrayList<PageLocator> locators = bookmarkMap.get(pageIndex);

            final boolean hasBookmark = locators != null;

            int resId;
            if (hasBookmark) {
                for (PageLocator locator : locators) {
                    storage.removeBookmark(locator);
                }
                bookmarkMap.remove(pageIndex);
                resId = R.string.viewer_bookmark_removed;
            } else {
                final PageLocator pageLocator = pageViewer.getCurrentLocator();
                storage.addBookmark(pageLocator);
                ArrayList<PageLocator> pageLocators = new ArrayList<>(1);
                pageLocators.add(pageLocator);
                bookmarkMap.put(pageIndex, pageLocators);
                resId = R.string.viewer_bookmark_added;
            }
            bookmarkButton.setChecked(!hasBookmark);
            Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    private class FloatingToolbarHandler implements View.OnTouchListener {
        /**
         * Drags follow the first pointer only, and the offset is measured from the ACTION_DOWN
         * point in the view's own coordinates.
         */
        private int pointerId;

        private float lastX;
        private float lastY;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_DOWN:
                    pointerId = MotionEventCompat.getPointerId(event, 0);
                    lastX = event.getX();
                    lastY = event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // A move after that pointer has left is not handled.
                    int index = MotionEventCompat.findPointerIndex(event, pointerId);
                    if (index < 0) {
                        return false;
                    }

                    // Shifts the toolbar by the pointer's distance from where the touch began.
                    v.setX(v.getX() + MotionEventCompat.getX(event, index) - lastX);
                    v.setY(v.getY() + MotionEventCompat.getY(event, index) - lastY);
                    break;

                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Vertical drags move the vertical toolbar sideways; on release it snaps to a side once past a
     * threshold, and the result is saved.
     */
    private class VerticalToolbarHandler implements View.OnTouchListener {
        int pointerId;
        int lastY;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_DOWN:
                    pointerId = MotionEventCompat.getPointerId(event, 0);
                    lastY = (int) event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    int index = MotionEventCompat.findPointerIndex(event, pointerId);
                    if (index < 0) {
                        return false;
                    }

                    int y = (int) MotionEventCompat.getY(event, index) - lastY;
                    // Each move subtracts the vertical distance from the ACTION_DOWN point from
                    // the current horizontal translation; returning false leaves the move
                    // unconsumed.
                    v.setTranslationX(v.getTranslationX() - y);
                    return false;

                case MotionEvent.ACTION_UP:
                    // The footer width is the span and the margin is half of it. Example: footer
                    // 1080 and button 100 give margin 540; x below -440 snaps to -490, x above 440
                    // snaps to 490, and anything between stays. The final x is saved for
                    // onCreateView.
                    int toolbarHeight = footer.getWidth();
                    int buttonSize = v.getHeight();
                    int x = (int) v.getTranslationX();
                    int margin = toolbarHeight / 2;

                    if (x < buttonSize - margin) {
                        x = (buttonSize - toolbarHeight) / 2;
                    } else if (margin - buttonSize < x) {
                        x = (toolbarHeight - buttonSize) / 2;
                    }
                    v.setTranslationX(x);

                    preferences.edit().putInt(VERTICAL_TOOLBAR_OFFSET, x).apply();
                    break;
            }
            return true;
        }
    }

    /**
     * Runs a text search for the stored text; fragment must be set before a click arrives.
     */
    private class HighlightTextHandler implements Toolbar.OnMenuItemClickListener {
        private String text;

        ViewerFragment fragment;

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Only R.id.highlight_search is handled, and false is returned in every case.
            if (item.getItemId() != R.id.highlight_search) {
                return false;
            }

            fragment.textViewer.search(this.text);
            return false;
        }
    }

    private class NavigationHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A pending auto-hide is cancelled so it does not fire while navigation is open.
            uiHandler.removeCallbacksAndMessages(null);

            // Navigation gets the book, whether bookmarks and highlights are enabled, whether this
            // is a text viewer, and the viewer's locators.
            NavigationFragment navigationFragment = NavigationFragmentBuilder.create(
                    (Book) getArguments().getSerializable(ARG_BOOK),
                    bookmarkButtonState == ViewerConfig.BookmarkButtonMode.ENABLE,
                    viewerConfig.getHighlightMode() == ViewerConfig.HighlightMode.ENABLE,
                    textViewer != null,
                    pageViewer.getPageLocators()
            );
            // The request code lets onActivityResult recognise the navigation result.
            navigationFragment.setTargetFragment(null, REQUEST_CODE_NAVIGATION);

            // Navigation events are forwarded to the host through the proxy.
            navigationFragment.setListener(new NavigationListener() {
                @Override
                public void onDisplayBookmarkList() {
                    listener.onDisplayBookmarkList();
                }

                @Override
                public void onDisplayTOC() {
                    listener.onDisplayTOC();
                }

                @Override
                public void onSelectedItemBookmarkList() {
                    listener.onSelectedItemBookmarkList();
                }

                @Override
                public void onSelectedItemTOC() {
                    listener.onSelectedItemTOC();
                }
            });

            // Slides in over navigation_container and goes on the back stack, so BACK and
            // setUiVisible's back stack check treat it as an open child.
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slideup, R.anim.slidedown, R.anim.slideup, R.anim.slidedown)
                    .add(R.id.navigation_container, navigationFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    private class OnSystemUiVisibilityChangeListener implements View.OnSystemUiVisibilityChangeListener {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // Bars appear only when system UI is visible and a parse result has arrived.
            setUiVisibility(isUiVisible(visibility) && parsed);
        }
    }

    private class PageViewListener implements TextViewer.Listener {
        private void hideFloatingToolbar() {
            floatingToolbar.setVisibility(View.GONE);
        }

        @Override
        public void onSpreadChanged(boolean spread) {
            // Keeps the toggle in step with the viewer and hides system UI.
            spreadButton.setChecked(spread);
            setUiVisible(false);
        }

        @Override
        public void onLastPage() {
            listener.onReachEnd();
        }

        @Override
        public void onScrollStarted() {
            // Any scroll hides system UI and the floating toolbar.
            setUiVisible(false);
            hideFloatingToolbar();
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onParseResult(PageViewer.ParseResult result, Exception exception) {
            // parsed is set before the result check, so bar display and timers are unlocked even
            // after a failure, and the progress view is hidden either way.
            parsed = true;
            View progressBar = getView() != null ? getView().findViewById(R.id.parse_progress) : null;
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (result != PageViewer.ParseResult.SUCCEEDED) {
                listener.onError(exception);
                return;
            }
            // Reflow content uses the reflow bookmark mode and other content the fixed mode; the
            // button is clickable only in ENABLE and hidden only in HIDE.
            if (pageViewer.getParsedContentType() == PageViewer.ParsedContentType.REFLOW) {
                bookmarkButtonState = viewerConfig.getBookmarkButtonModeReflow();
                bookmarkButton.setEnabled(viewerConfig.getBookmarkButtonModeReflow() == ViewerConfig.BookmarkButtonMode.ENABLE);
            } else {
                bookmarkButtonState = viewerConfig.getBookmarkButtonModeFixed();
                bookmarkButton.setEnabled(viewerConfig.getBookmarkButtonModeFixed() == ViewerConfig.BookmarkButtonMode.ENABLE);
            }

            bookmarkButton.setVisibility(bookmarkButtonState == ViewerConfig.BookmarkButtonMode.HIDE
                    ? View.GONE
                    : View.VISIBLE);

            // Rebuilt now because bookmarkButtonState has just been set.
            refreshBookmarks();

            // When isLeftToRight() is false the bar is mirrored, so progress grows from the right;
            // onPageTap flips tap direction on the same flag.
            seekBar.setScaleX(pageViewer.isLeftToRight() ? 1 : -1);
            // The seek bars unlock, system UI hides, and the guide and timer, both waiting on
            // parsed, start.
            seekBar.setEnabled(true);
            verticalSeekBar.setEnabled(true);
            setUiVisible(false);
            toggleGuide();
            startTimeConsume();
        }

        @Override
        public void onLinkClick(int pageIndex, String target) {
            // Goes to the proxy's openLinkOrPage, which handles links inside this fragment.
            listener.openLinkOrPage(pageIndex, target);
        }

        @Override
        public void onPageChanged(long pageIndex) {
            // A bar held by the user is not moved under the finger.
            if (!seekBar.isPressed()) {
                seekBar.setProgress((int) pageIndex);
            }
            if (!verticalSeekBar.isPressed()) {
                verticalSeekBar.setProgress((int) pageIndex);
            }
            updatePageText((int) pageIndex);

            // After a page change the bookmark check is refreshed, the floating toolbar hides and
            // the timer is started.
            updateBookmarkButton();
            hideFloatingToolbar();
            startTimeConsume();
        }

        @Override
        public void onProgress(long pageCount, long totalPageCount) {
            // pageCount pages map to progress 0 to pageCount-1, so 10 pages give max 9.
            int currentPageIndex = (int) pageViewer.getPageIndex();

            seekBar.setMax((int) pageCount - 1);
            seekBar.setProgress(currentPageIndex);

            verticalSeekBar.setMax((int) pageCount - 1);
            verticalSeekBar.setProgress(currentPageIndex);

            updatePageText(currentPageIndex);
        }

        @Override
        public void onPageTap(float pointerX, float pointerY) {
            // For viewers that are not page based, every tap toggles the UI.
            if (!pageViewer.isPageBased()) {
                setUiVisible(!isUiVisible());
                return;
            }

            if (getView() == null) {
                return;
            }

            hideFloatingToolbar();

            // Example: width 1080 and density 2 give center 540 and threshold 540-128=412; a tap
            // at x=1000 is 460 from center and turns the page, while a tap at x=600 toggles the
            // UI.
            float density = getResources().getDisplayMetrics().density;
            float center = getView().getWidth() / 2;

            // 画面端付近のタップはページ送り、それ以外は UI の表示切り替え
            if (center - 64 * density < Math.abs(pointerX - center)) {
                // Right to left, a right-side tap gives -1; isLeftToRight() reverses both sides.
                int next = center < pointerX ^ pageViewer.isLeftToRight() ? -1 : 1;
                pageViewer.goToPage(next);
            } else {
                setUiVisible(!isUiVisible());
            }
        }

        @Override
        public void onPageViewportChange(int[] elements) {
            listener.onPageViewportChange(elements);
        }

        @Override
        public void onReady() {
            ViewerFragment.this.listener.onReady();
        }
    }

    private class PageViewerFactoryListener implements PageViewerFactory.Listener {
        @Override
        public void onResult(PageViewerFragment pageViewerFragment, Exception exception) {
            // A factory error goes to the host and no viewer is set.
            if (exception != null) {
                listener.onError(exception);
                return;
            }
            pageViewer = pageViewerFragment;

            // Text viewers get highlights and text-mode buttons; other viewers get only the back
            // button.
            if (pageViewer instanceof TextViewer) {
                textViewer = (TextViewer) pageViewer;
                textViewer.setHighlights(storage.getHighlights());
                spreadButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                textButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.VISIBLE);
            }

            // The spread button hides for viewers that are not page based.
            if (!pageViewer.isPageBased()) {
                spreadButton.setVisibility(View.GONE);
            }

            // Configured from the config argument as passed to newInstance, then listened to
            // through a new PageViewListener.
            pageViewer.applyConfig((ViewerConfig) getArguments().getSerializable(ARG_CONFIG));
            pageViewer.setListener(new PageViewListener());

            // While paused, no transaction is committed here; the message makes CommitHandler run
            // the same steps later.
            if (handler.isPaused()) {
                ViewerFragment.this.handler.sendEmptyMessage(MSG_COMMIT_PAGEVIEW);
                return;
            }

            // Direct path: add the child, start the timer and load the viewer.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.page_container, pageViewer, TAG_FRAGMENT_PAGE)
                    .commit();

            refreshTimeConsumer();
            setupPageViewer();

            // The factory is cancelled and dropped after its single result.
            pageViewerFactory.cancel();
            pageViewerFactory = null;
        }
    }

    private class SearchButtonOnClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // The left arrow calls setVertical(true) and the right arrow calls setVertical(false).
            if (view.getId() == R.id.search_left_button)
                textViewer.setVertical(true);
            else if (view.getId() == R.id.search_right_button)
                textViewer.setVertical(false);
        }
    }

    private class SeekHandler implements SeekBar.OnSeekBarChangeListener {
        /**
         * Passed to scrollToOffset to tell which bar produced the progress.
         */
        boolean vertical;

        SeekHandler(boolean vertical) {
            this.vertical = vertical;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags scroll; progress set by onPageChanged and onProgress is ignored.
            // Dragging hides the header and the other bar, leaving the dragged one.
            if (fromUser) {
                pageViewer.scrollToOffset(progress, vertical);
                setHeaderVisibility(false);
                if (seekBar == verticalSeekBar) {
                    setFooterVisibility(false);
                } else {
                    setVerticalToolbarVisibility(false);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels a pending hide while the bar is held.
            uiHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            uiHandler.removeCallbacksAndMessages(null);
            // One second after release the UI hides and the host hears onTraitSeekBar, unless
            // another touch starts first.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setUiVisible(false);
                    listener.onTraitSeekBar();
                }
            }, 1000);
        }
    }

    /**
     * Handles the text selection toolbar; fragment must be set before use, and every path returns
     * false.
     */
    private class SelectTextHandler implements Toolbar.OnMenuItemClickListener {
        ViewerFragment fragment;

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();

            if (id == R.id.text_copy) {
                String selectedText = fragment.textViewer.getSelectedText();

                Activity activity = fragment.getActivity();
                if (activity == null) {
                    return false;
                }

                // Selections of 640 characters or more are not copied, and a dialog says so; in
                // both cases the selection is then cleared.
                if (selectedText.length() >= 640) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.viewer_selection_too_long)
                            .setCancelable(true)
                            .setNegativeButton(R.string.viewer_close, null)
                            .show();
                } else {
                    ClipboardManager clipboard = (ClipboardManager) activity
                            .getSystemService(Context.CLIPBOARD_SERVICE);

                    ClipData clip = ClipData.newPlainText("text", selectedText);
                    clipboard.setPrimaryClip(clip);
                }

                fragment.textViewer.clearSelection();
            } else if (id == R.id.text_web_search) {
                // Web search sends the selection as the query, then clears it.
                String selectedText = fragment.textViewer.getSelectedText();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, selectedText);

                fragment.startActivity(intent);

                fragment.textViewer.clearSelection();
            } else if (id == R.id.text_menu) {
                // The menu item asks the text viewer to show its own menu.
                fragment.textViewer.showMenu();
            }

            return false;
        }
    }

    private class SpreadHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            boolean spreadEnabled = pageViewer.isSpreadEnabled();
            // Turns the spread mode to the inverse of the current one, then reports the state read
            // after the change.
            pageViewer.setSpreadEnabled(!spreadEnabled);
            listener.onChangeSpreadMode(pageViewer.isSpreadEnabled());
            // In portrait the press sets spreadButtonPressed, so toggleGuide shows the spread-mode
            // guide.
            if (isPortrait()) {
                ViewerFragment.this.spreadButtonPressed = true;
                toggleGuide();
            }
        }
    }

    private class TextHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens text settings; onActivityResult lays the text out again when they return.
            Intent intent = new Intent();

            intent.setClass(getActivity(), TextPreferencesActivity.class);
            startActivityForResult(intent, REQUEST_CODE_TEXT_PREFERENCES);
        }
    }

    /// リスナ
    class ViewerListenerProxy implements ViewerListener {
        /**
         * Forwards viewer events to the explicit listener if set, else to the attaching activity.
         * With neither, events are dropped, except onClose, which finishes the activity.
         */
        ViewerListener attachedListener;
        ViewerListener explicitListener;

        @Nullable
        ViewerListener resolveListener() {
            if (explicitListener != null) {
                return explicitListener;
            } else if (attachedListener != null) {
                return attachedListener;
            }
            return null;
        }

        /**
         * The back button is enabled when pageIndex is above 0. Any target containing http
         * anywhere opens in another app after a confirmation dialog, and other targets jump to
         * pageIndex.
         */
        public void openLinkOrPage(int pageIndex, String link) {
            if (pageIndex > 0) {
                backButton.setColorFilter(null);
                backButton.setEnabled(true);
            } else {
                backButton.setColorFilter(0xcc808080);
                backButton.setEnabled(false);
            }
            if (link.indexOf("http") != -1) {
                final Uri uri = Uri.parse(link);
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.viewer_open_link_confirm)
                        .setPositiveButton(R.string.viewer_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.viewer_cancel, null)
                        .show();
            } else {
                ViewerFragment.this.setPageIndex(pageIndex);
            }
        }

        @Override
        public void onChangeSpreadMode(boolean isSpreadMode) {
            ViewerListener listener = resolveListener();
            if (listener == null) {
                return;
            }
            listener.onChangeSpreadMode(isSpreadMode);
        }

        @Override
        public void onClose() {
            // With no listener, closing finishes the host activity if one is attached.
            ViewerListener listener = resolveListener();
            if (listener == null) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                return;
            }
            listener.onClose();
        }

        @Override
        public void onDisplayBookmarkList() {
            ViewerListener listener = resolveListener();
            if (listener == null) {
                return;
            }
            listener.onDisplayBookmarkList();
        }

        @Override
        public void onDisplayTOC() {
            ViewerListener listener = resolveListener();
            if (listener == null) {
                return;
            }
            listener.onDisplayTOC();
        }

        @Override
        public void onError(Exception error) {
            ViewerListener listener = resolveListener();
            if (listener == null) {
                return;
            }
            listener.onError(error);
        }

        @Override
        public void onPageViewportChange(int[] elements) {
            ViewerListener listener = resolveListener();
            if (listener == null) {
                return;
            }
            listener.onPageViewportChange(elements);
        }

        @Override
        public void onReachEnd() {
            ViewerListener listener = resolveListener();
            if (listener == null) {
                return;
            }
            listener.onReachEnd();
        }

        @Override
        public void onReady() {
            ViewerListener listener = resolveListener();
            if (listener == null) {
                return;
            }
            listener.onReady();
        }

        @Override
        public void onSelectedItemBookmarkList() {
            ViewerListener listener = resolveListener();
            if (listener == null) {
                return;
            }
            listener.onSelectedItemBookmarkList();
        }

        @Override
        public void onSelectedItemTOC() {
            ViewerListener listener = resolveListener();
            if (listener == null) {
                return;
            }
            listener.onSelectedItemTOC();
        }

        @Override
        public void onShowPageNavigation() {
            ViewerListener listener = resolveListener();
            if (listener == null) {
                return;
            }
            listener.onShowPageNavigation();
        }

        @Override
        public void onTraitSeekBar() {
            ViewerListener listener = resolveListener();
            if (listener == null) {
                return;
            }
            listener.onTraitSeekBar();
        }
    }
}
