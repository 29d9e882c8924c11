/*
 * Shows the pages of an OmfParser as fixed-layout pages in two RecyclerView-based page views, a
 * main view and a pair view, which share one PageState, one PageCache and the same adapter, scroll
 * and layout listeners. A parser must be set with setParser or restored in onCreate before
 * onCreateView, which builds the views, applies the parser's direction and orientation, seeks to
 * the pending locator and starts preloading. User scrolling and image panning write the current
 * page and viewport into PageState, whose callbacks come back to this fragment and are passed on
 * to the PageViewer.Listener. Seeks are clamped to the cache's loaded range, and link clicks push
 * the current page onto a history stack that close pops. onDestroyView closes the parser and
 * cancels cache tasks, so a later view needs a parser again.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.fragment.PageViewerFragment;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.parser.OmfPage;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;
import jp.velvaro.mdbooks.viewer.parser.Parser;

/**
 * Listens to its own PageState and to the parser, so state changes and page-processing progress
 * all come back through this fragment.
 */
public class PageFragment extends PageViewerFragment implements PageState.Listener, Parser.Listener, OmfParser.Listener {

    /**
     * Null until setParser or onCreate restores it, and null again after onDestroyView; most entry
     * points check it and return early.
     */
    @Nullable
    OmfParser parser;
    @Nullable
    private PageCache cache;
    /**
     * Made in setupViews, and read without a null check by isSpreadEnabled, setSpreadEnabled and
     * onConfigurationChanged, so those need onCreateView to have run with a parser.
     */
    private PageState state;
    /**
     * Kept by load so that onCreateView can seek to it once the views exist; jumpTo ignores it
     * while it is null.
     */
    @Nullable
    private PageLocator pendingLocator;
    private PageView pageView;
    private PageView pairView;
    private PageLayoutManager layoutManager;
    private PageLayoutManager pairLayoutManager;
    private PageAdapter adapter;
    private PageAdapter pairAdapter;
    private PageViewer.Listener viewerListener;
    /**
     * Set when pages are processed while the main view is scrolling; the next settle then
     * refreshes both adapters.
     */
    private boolean pendingRefresh;
    /**
     * True when the pair view was the last view to settle; showPage passes it as leftPage, so a
     * seek goes to that same view.
     */
    private boolean pairActive;
    /**
     * Stack of page indexes saved before each link jump; close returns to the newest one.
     */
    private ArrayList<Long> history = new ArrayList<>();
    /**
     * Lets only the first smooth seek that needs clamping force a preload.
     */
    private boolean initialSeek = true;

    /**
     * Shared by both adapters, so taps, link clicks and image panning in either view are handled
     * the same way.
     */
    private PageAdapter.Listener adapterListener = new PageAdapter.Listener() {
        @Override
        public void onPageTouch(View view, MotionEvent event) {
            viewerListener.onPageTap(event.getX(), event.getY());
        }

        @Override
        public void onRectClick(PageClickableMapRectView view) {
            PageClickableMapRect rect = view.rect;
            // The current page is saved before the link is followed so that close can return to
            // it.
            history.add(getPageIndex());
            viewerListener.onLinkClick(rect.index, rect.target);
        }

        @Override
        public void onImageScrolled(PageImageView view) {
            // Image panning inside one page updates the state at once, without waiting for a
            // RecyclerView scroll to settle.
            state.setPageViewport(view.getPageIndexes());
            state.setPageIndex(view.getPageIndex());
        }
    };

    /**
     * Attached to both views; the recyclerView argument tells which one changed state.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Both views are nulled in onDestroyView, so late scroll callbacks stop here.
            if (pageView == null || pairView == null) {
                return;
            }

            boolean settled = newState == RecyclerView.SCROLL_STATE_IDLE;
            boolean scrolling = newState == RecyclerView.SCROLL_STATE_SETTLING;
            // The lock that scrollToOffset sets for long jumps holds while settling and is
            // released on idle or drag.
            if (!scrolling) {
                //noinspection ConstantConditions
                state.setScrollLocked(false);
            }
            if (settled) {
                PageLayoutManager layoutManager = (PageLayoutManager) recyclerView.getLayoutManager();
                // The item at the center of the settled view is taken as the current page; nothing
                // is updated if no child is centered.
                ViewGroup viewGroup = (ViewGroup) layoutManager.findCenterView();
                if (viewGroup == null) {
                    return;
                }

                PageImageView imageView = (PageImageView) viewGroup.findViewWithTag("imageView");
                int pageIndex = imageView.getPageIndex();
                state.setPageIndex(pageIndex);
                int[] newPageIndexes = imageView.getPageIndexes();
                state.setPageViewport(newPageIndexes);

                // In portrait single-page mode, a settle on the pair view moves the main view to
                // the same page so both stay in step.
                if (state.isPortraitSinglePage() && recyclerView == pairView) {
                    pageView.scrollToPosition(pageIndex);
                }
                adapter.refreshAll();
                if (state.isPortraitSinglePage()) {
                    pairAdapter.refreshAll();
                }
                // Refreshes that onPageProcessed put off during motion are done now.
                if (pendingRefresh) {
                    pendingRefresh = false;
                    adapter.refreshAll();
                    pairAdapter.refreshAll();
                }
                pairActive = recyclerView == pairView;
            }
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                viewerListener.onScrollStarted();
            }
        }
    };

    private PageView.Listener viewListener = new PageView.Listener() {
        @Override
        public void onLayoutCompleted() {
            int index = state.getPageIndex();
            // Only a spread in landscape can show two pages. Example: spread on, landscape,
            // current page 5 in a spread of pages 4 and 5 gives the viewport {4, 5}; a spread
            // holding only page 5 gives {5}.
            if (state.isSpreadEnabled() && !state.isPortrait()) {
                List<OmfPage> list = parser.getSpreadPages(parser.getPage(index).getSpreadIndex());
                int[] pageIndexes;
                if (list.size() == 2) {
                    pageIndexes = new int[] {
                            list.get(0).getIndex(),
                            list.get(1).getIndex(),
                    };
                } else {
                    pageIndexes = new int[] {index};
                }
                state.setPageViewport(pageIndexes);
            } else {
                state.setPageViewport(new int[] {index});
            }
        }

        @Override
        public void onScrollEnd() {
            checkLastPage();
        }
    };

    /**
     * Outside double-page mode with spreads on, the last page of the current spread counts.
     * Example: 10 pages, current page 8 in spread {8, 9}, so pageIndex becomes 9, which equals 10
     * - 1, and onLastPage fires.
     */
    private void checkLastPage() {
        if (parser == null) {
            return;
        }
        int pageIndex = (int) getPageIndex();
        if (state.isSpreadEnabled() && !state.isDoublePage()) {
            OmfPage page = parser.getPage(pageIndex);
            List<OmfPage> list = parser.getSpreadPages(page.getSpreadIndex());
            pageIndex = list.get(list.size() - 1).getIndex();
        }
        if (pageIndex == (getTotalPageCount() - 1)) {
            viewerListener.onLastPage();
        }
    }

    private void setupViews() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // A view made before load builds the cache here; load then reuses it.
        if (cache == null) {
            cache = new PageCache(parser);
        }

        // Each view creation makes a new PageState, so state from an earlier view is not carried
        // over.
        state = new PageState(activity);
        state.setListener(this);

        pageView = new PageView(activity);
        pageView.setPageListener(viewListener);
        //noinspection ConstantConditions
        adapter = new PageAdapter(parser, state, cache, false);
        adapter.setListener(adapterListener);
        pageView.setAdapter(adapter);
        // Cache results are sent to the main adapter; no cache listener is set for the pair
        // adapter here.
        cache.setCacheListener(adapter);
        layoutManager = new PageLayoutManager(activity);
        pageView.setLayoutManager(layoutManager);
        pageView.setOnScrollListener(scrollListener);

        pairView = new PageView(activity);
        pairView.setPageListener(viewListener);
        pairView.setBackgroundColor(0xffffffff);
        // Same parser, state and cache as the main adapter; only the fourth argument differs, true
        // here and false there.
        pairAdapter = new PageAdapter(parser, state, cache, true);
        pairAdapter.setListener(adapterListener);
        pairView.setAdapter(pairAdapter);
        pairLayoutManager = new PageLayoutManager(activity);
        pairView.setLayoutManager(pairLayoutManager);
        pairView.setOnScrollListener(scrollListener);

        // The main adapter gets a reference to the pair view.
        adapter.setPageView(pairView);
    }

    private void applyParserState() {
        if (parser == null) {
            return;
        }
        state.setIgnoreDirection(parser.isLeftToRight());
        // Portrait is read from the current resources; onConfigurationChanged keeps it up to date
        // afterwards.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        state.setPortrait(portrait);
        adapter.refreshAll();
        updateLayout();
    }

    private void updateLayout() {
        // An active spread pages sideways and otherwise pages run vertically; right-to-left
        // content reverses the order.
        layoutManager.setOrientation(state.isSpreadActive() ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL);
        layoutManager.setReverseLayout(state.isRightToLeft());
        // The pair view turns its pages the same way, so its page gap stays beside the page.
        pairLayoutManager.setOrientation(layoutManager.getOrientation());
        pairLayoutManager.setReverseLayout(layoutManager.getReverseLayout());
    }

    @Override
    public void onPageChanged(int index) {
        // Called by PageState when its page index changes; last-page detection runs on every
        // change.
        viewerListener.onPageChanged(index);
        checkLastPage();
    }

    @Override
    public void close() {
        // The newest entry is used first, and removed after the seek.
        showPage(history.get(history.size() - 1), true);
        history.remove(history.size() - 1);
    }

    @Override
    public long getCurrentPosition() {
        // Gives the depth of link history, not a page: 0 before any link click, 1 after one, and 0
        // again after close.
        return history.size();
    }

    @Override
    public ArrayList<PageLocator> getPageLocators() {
        return parser != null ? parser.getPageLocators() : new ArrayList<>();
    }

    @Override
    public void load(Context context, ContentReader reader, PageLocator locator, String lastReadData) {
        // Works only when a parser was set beforehand, else CANCELED is reported. Before
        // onCreateView, jumpTo stops in seekToPage because the adapter is null, so pendingLocator
        // is what carries the seek over.
        if (parser != null) {
            parser.parse(reader, this);
            pendingLocator = locator;
            jumpTo(locator, false);
            if (cache == null) {
                cache = new PageCache(parser);
            }
            if (adapter != null) {
                cache.setCacheListener(adapter);
            }
            // SUCCEEDED is reported as soon as parse returns; onResult does nothing.
            viewerListener.onParseResult(PageViewer.ParseResult.SUCCEEDED, null);
            return;
        }
        viewerListener.onParseResult(PageViewer.ParseResult.CANCELED, new RuntimeException("Cancelled"));
    }

    @Override
    public void onResult(Parser parser, Exception error) {

    }

    @Override
    public long getPageCount() {
        // Counts pages the parser has processed so far, while getTotalPageCount gives the full
        // count.
        return parser != null ? parser.getLoadedPageCount() : 0;
    }

    @Override
    public long getPageIndex() {
        return state != null ? state.getPageIndex() : 0;
    }

    @Override
    public long getTotalPageCount() {
        return parser != null ? parser.getTotalPageCount() : 0;
    }

    @Override
    public boolean isReady() {
        return state != null && state.isReady();
    }

    @Override
    public PageLocator getCurrentLocator() {
        return BasePageLocator.builder().pageIndex(getPageIndex()).build();
    }

    @Override
    public void goToPage(int page) {
        if (pageView == null || pairView == null) {
            return;
        }
        if (page == 0) {
            return;
        }

        View view = layoutManager.findCenterView();
        if (view == null) {
            return;
        }

        PageAdapter.ViewHolder holder = (PageAdapter.ViewHolder) pageView.getChildViewHolder(view);
        boolean consumed;
        if (layoutManager.getOrientation() == RecyclerView.VERTICAL) {
            consumed = holder.imageView.animateScrollBy(0, page);
        } else {
            consumed = holder.imageView.animateScrollBy(page, 0);
        }
        if (consumed) {
            return;
        }

        if (cache == null) {
            return;
        }
        long index = state.getPageIndex();
        long minIndex = cache.getFirstLoaded();
        long maxIndex = cache.getLastLoaded();
        // The target is clamped to the loaded range. Example: index 3, step +1, loaded 0..10 gives
        // 4, so the view smooth-scrolls one position on; at index 10 the clamp gives 10 and
        // nothing moves.
        long newIndex = Math.min(Math.max(index + page, minIndex), maxIndex);
        if (newIndex == index) {
            return;
        }

        // The step is added to the centered item's adapter position; only negative positions are
        // clamped here.
        int pos = layoutManager.getPosition(view) + page;
        if (pos < 0) {
            pos = 0;
        }
        pageView.smoothScrollToPosition(pos);
    }

    @Override
    public void jumpTo(PageLocator locator, boolean smoothScrolling) {
        // A null locator, or one with no page index, is ignored.
        if (locator != null && locator.getPageIndex() != null) {
            int pageIndex = locator.getPageIndex().intValue();
            showPage(pageIndex, smoothScrolling);
        }
    }

    @Override
    public boolean isLeftToRight() {
        return parser != null && parser.isLeftToRight();
    }

    @Override
    public void onConfigurationChanged(Configuration cfg) {
        super.onConfigurationChanged(cfg);
        boolean portrait = cfg.orientation == Configuration.ORIENTATION_PORTRAIT;
        // State and layout change only when the orientation really flips.
        if (portrait != state.isPortrait()) {
            state.setPortrait(portrait);
            updateLayout();
        }
    }

    @Override
    public PageViewer.ParsedContentType getParsedContentType() {
        return PageViewer.ParsedContentType.FIXED;
    }

    @Override
    public boolean loadThumbnail(ImageView imageView, PageLocator locator) {
        if (cache == null) {
            return false;
        }
        cache.loadBitmap(locator.getPageIndex().intValue(), false, new PageCache.LoadListener() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, int w, int h) {
                imageView.setImageBitmap(bitmap);
            }
        });
        return true;
    }

    @Override
    public String getCacheData() {
        return null;
    }

    @Override
    public boolean isSpreadEnabled() {
        return state.isSpreadEnabled();
    }

    @Override
    public void setListener(PageViewer.Listener listener) {
        viewerListener = listener;
    }

    /**
     * Must be called before onCreateView, or onCreateView returns the base view without building
     * pages.
     */
    public void setParser(@Nullable OmfParser parser) {
        this.parser = parser;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the parser saved by onSaveInstanceState under the same key.
            parser = (OmfParser) savedInstanceState.getSerializable("OmfParser");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (parser == null) {
            return view;
        }

        // setupViews must come first because applyParserState and the seek use the state, adapters
        // and layout managers it makes.
        setupViews();
        applyParserState();
        jumpTo(pendingLocator, false);

        //noinspection ConstantConditions
        parser.setListener(this);
        viewerListener.onProgress(parser.getLoadedPageCount(), getTotalPageCount());
        // Pages processed before the listener was set are preloaded from the current page.
        cache.preload((int) getPageIndex(), parser.getLoadedPageCount(), false);
        // onReady fires only once per PageState.
        if (!state.isReady()) {
            state.setReady(true);
            viewerListener.onReady();
        }
        // The main view replaces the base view; the pair view is not part of the returned
        // hierarchy here.
        return pageView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After this, a new view needs setParser again, since onCreateView returns the base view
        // when the parser is null.
        if (parser != null) {
            parser.close();
            parser = null;
        }
        if (cache != null) {
            cache.cancelTasks();
            cache = null;
        }

        pageView = null;
        pairView = null;
    }

    @Override
    public void setSpreadEnabled(boolean enabled) {
        state.setSpreadEnabled(enabled);
    }

    /**
     * Does nothing until the main view has a centered child; both adapters recount their items,
     * then the layout is reapplied.
     */
    public void refreshViews() {
        if (pageView == null) {
            return;
        }
        View v = layoutManager.findCenterView();
        if (v == null) {
            return;
        }

        adapter.notifyDataSetChanged();
        adapter.updateItemCount();
        adapter.refreshAll();

        pairAdapter.notifyDataSetChanged();
        pairAdapter.updateItemCount();
        pairAdapter.refreshAll();

        updateLayout();
    }

    @Override
    public void onPageProcessed(int index) {
        if (pageView == null || pairView == null) {
            return;
        }
        // The newly processed pages become items.
        adapter.updateCountAndNotify();
        pairAdapter.updateCountAndNotify();

        // Only the main view's scroll state decides whether to refresh now or on the next settle.
        if (pageView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            adapter.refreshAll();
            pairAdapter.refreshAll();
        } else {
            pendingRefresh = true;
        }
        viewerListener.onProgress(index, getTotalPageCount());

        if (cache != null) {
            cache.preload((int) getPageIndex(), index, false);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("OmfParser", parser);
    }

    @Override
    public void showPage(long pageIndex, boolean smoothScrolling) {
        seekToPage(pageIndex, smoothScrolling, pairActive);
    }

    @Override
    public void onSpreadChanged(boolean spread) {
        adapter.notifyDataSetChanged();
        adapter.updateItemCount();
        showPage(getPageIndex(), false);
        updateLayout();
        viewerListener.onSpreadChanged(spread);
    }

    @Override
    public void onPageViewportChange(int[] indexes) {
        viewerListener.onPageViewportChange(indexes);
    }

    @Override
    public void onMapsLoaded() {
        // Views are refreshed on the main thread, as this callback's thread is not assumed.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshViews();
            }
        });
    }

    public void seekToPage(long page, boolean smoothScrolling, boolean leftPage) {
        if (adapter == null) {
            return;
        }

        OmfParser parser = this.parser;
        if (parser == null) {
            return;
        }

        // Pages outside 0 to total count - 1 are ignored.
        if (page < 0 || parser.getTotalPageCount() <= page) {
            return;
        }

        if (smoothScrolling) {
            scrollToOffset(page, leftPage);
            return;
        }

        int rawPage = (int) page;
        // With spreads on, positions are spreads. Example: page 7 in spread 4 stores 7 as the page
        // index and jumps to position 4.
        int newPage = state.isSpreadEnabled() ? parser.getPage(rawPage).getSpreadIndex() : rawPage;
        state.setPageIndex(rawPage);
        pageView.scrollToPosition(newPage);
    }

    @Override
    public void scrollToOffset(long offset, boolean leftPage) {
        if (cache == null) {
            return;
        }

        if (parser == null) {
            return;
        }

        long newOffset;
        boolean cacheRefresh;
        // Targets outside the loaded range are clamped to its nearest end. Example: loaded 0..20
        // and offset 35 give 20, with cacheRefresh set.
        if (offset < cache.getFirstLoaded()) {
            newOffset = cache.getFirstLoaded();
            cacheRefresh = true;
        } else if (cache.getLastLoaded() < offset) {
            newOffset = cache.getLastLoaded();
            cacheRefresh = true;
        } else {
            newOffset = offset;
            cacheRefresh = false;
        }

        if (cacheRefresh && initialSeek) {
            initialSeek = false;
            int pageCount = (int) getPageCount();
            // The forced preload starts at the clamped page and runs up to the parser's loaded
            // count, only while the cache has not reached it.
            if (cache.getLastLoaded() < pageCount) {
                cache.preload((int) newOffset, pageCount, true);
            }
        }

        viewerListener.onPageChanged(newOffset);
        long diff = Math.abs(newOffset - getPageIndex());
        // Jumps of more than two pages lock scrolling until the scroll listener sees idle or
        // dragging.
        if (diff > 2) {
            state.setScrollLocked(true);
        }

        int newPage = state.isSpreadEnabled() ? parser.getPage((int) newOffset).getSpreadIndex() : (int) newOffset;
        // Without spreads in portrait, a left-page seek goes to the pair view; every other seek
        // moves the main view.
        if (leftPage && !state.isSpreadEnabled() && state.isPortrait()) {
            pairView.smoothScrollToPosition(newPage);
        } else {
            pageView.smoothScrollToPosition(newPage);
        }
    }
}
