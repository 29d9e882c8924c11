/*
 * Shows the parser's pages in a RecyclerView, one item per page or per spread, each item a
 * FrameLayout that stacks a zoomable PageImageView under a PageClickableMapView overlay. Binding
 * asks PageCache for a downsampled image first, then for the full-resolution one unless scrolling
 * is locked. Bound holders are kept in a list so that cache callbacks and refreshAll can reach
 * them. In portrait single-page mode, one shared PageView is moved into whichever holder shows the
 * current page.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.viewer.parser.OmfPage;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;

/**
 * {@link jp.velvaro.mdbooks.viewer.parser.OmfParser} から得られるページを表示する
 * {@link RecyclerView.Adapter}
 */

class PageAdapter extends RecyclerView.Adapter<PageAdapter.ViewHolder> implements PageCache.CacheListener {

    /**
     * Source of the loaded page count, of single pages and of spreads.
     */
    private OmfParser parser;
    /**
     * Holders that are bound now: added in onBindViewHolder and removed in onViewRecycled;
     * refreshAll and onPageLoaded walk this list.
     */
    private ArrayList<ViewHolder> holders = new ArrayList<>();

    /**
     * When true, spreads stay off whatever the state says.
     */
    private boolean singlePageMode;
    private PageState state;
    private Listener listener;
    private PageCache cache;

    private PageView pageView;
    /**
     * The value getItemCount returns; only updateItemCount and updateCountAndNotify change it.
     */
    private int pageCount;

    class ViewHolder extends RecyclerView.ViewHolder {

        FrameLayout layout;
        PageImageView imageView;
        PageClickableMapView mapView;
        List<OmfPage> pages;
        /**
         * Set once the full-resolution load has been asked for in this binding, and cleared again
         * by bind.
         */
        boolean requested;

        ViewHolder(FrameLayout layout, PageImageView imageView, PageClickableMapView mapView, Context c) {
            super(layout);
            this.layout = layout;
            this.imageView = imageView;
            this.mapView = mapView;
        }

        /**
         * 保持しているページの画像を {@link PageCache} から読み込む。
         * inMemory が false の場合は一度だけ要求する。
         */
        void loadImages(final boolean inMemory) {
            // A recycled holder has null pages and loads nothing.
            if (pages == null) return;
            if (!inMemory) {
                // Full-resolution loads are requested once per binding; downsampled loads may
                // repeat.
                if (requested) return;
                requested = true;
            }
            for (final OmfPage page : pages) {
                PageCache.LoadListener listener = new PageCache.LoadListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, int outWidth, int outHeight) {
                        // Cache hits report 0 x 0, so the page size is only updated from a real
                        // decode.
                        if (outWidth * outHeight != 0) {
                            page.setWidth (outWidth);
                            page.setHeight(outHeight);
                        }
                        // The scale 4 or 1 matches the inSampleSize PageCache decodes with for
                        // in-memory and full loads.
                        imageView.onTileLoaded(inMemory ? 4 : 1, bitmap, page.getIndex());
                        mapView.rebuildRects();
                    }
                };
                // Each page of a spread is loaded on its own; on a cache hit the listener runs at
                // once, otherwise it runs later from the task's onPostExecute.
                cache.loadBitmap(page.getIndex(), inMemory, listener);
            }
        }

        /** {@link #pages} を更新する */
        void bind(List<OmfPage> pages) {

            // 保持するページを初期化
            this.pages = pages;

            // ImageView に表示させる Page の登録
            imageView.setPages(pages, isSpreadEnabled(), state.isPortrait());

            // The overlay gets the image view so it can read the page rectangles from it when it
            // lays out areas.
            mapView.setPages(pages, isSpreadEnabled(), state.isPortrait(), imageView);

            // 再度読み込みを要求できるようにリセット
            requested = false;

            // Recycling binds null, which clears both views and skips loading.
            if (pages == null) {
                return;
            }

            // 縮小画像を先に読み込む
            loadImages(true);

            // 画像の表示
            if (!state.isScrollLocked()) {
                // While scrolling is locked only the downsampled image loads; refreshAll requests
                // the full one later.
                loadImages(false);
            }
        }
    }

    /**
     * Asks every bound holder for its full-resolution images, a no-op for holders that already
     * asked, and moves the page view to the current page again.
     */
    void refreshAll() {
        for (ViewHolder holder : holders) {
            holder.loadImages(false);
            attachPageView(holder);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final FrameLayout layout = new FrameLayout(parent.getContext());
        layout.setClipChildren(false);
        // The overlay is added after the image view, so it sits on top and sees touches first.
        final PageClickableMapView mapView = new PageClickableMapView(parent.getContext(),state);
        final PageImageView imageView = new PageImageView(parent.getContext(),state);

        imageView.setListener(new PageImageView.Listener() {

            @Override
            public void onPageTap(View v, MotionEvent e) {
                // Taps go to the adapter's listener, so setListener must be called before touches
                // arrive.
                listener.onPageTouch(v,e);
            }

            @Override
            public void onScaleChanged(float newScale) {

            }
        });

        imageView.setOnStateChangedListener(new SubsamplingScaleImageView.DefaultOnStateChangedListener() {

            @Override
            public void onCenterChanged(PointF newCenter, int origin) {
                // Every change of the image centre is reported, so the listener sees each pan.
                listener.onImageScrolled(imageView);
            }
        });

        mapView.setListener(new PageClickableMapView.Listener(){

            @Override
            public void onRectClick(PageClickableMapRectView rect) {
                listener.onRectClick(rect);
            }

        });

        imageView.setTag("imageView");
        layout.addView(imageView);
        layout.addView(mapView);

        // Links the image view to the overlay, which rebuildRects later asks it to sync.
        imageView.setLinkedClickableMapView( mapView );

        return new ViewHolder(layout, imageView, mapView,parent.getContext());
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // The holder leaves the list before it is unbound, so cache callbacks no longer reach it.
        holders.remove(holder);
        holder.bind(null);
        holder.layout.removeView(pageView);
    }

    void setPageView(PageView view) {
        pageView = view;
    }

    /**
     * 縦長の単ページ表示時は、現在のページを表示している holder に pageView を付け替える。
     */
    private void attachPageView(PageAdapter.ViewHolder holder) {
        // Acts only in portrait single-page mode, with a page view set, on a bound holder whose
        // first page is the current page.
        if (!state.isPortraitSinglePage() || pageView == null || holder.pages == null) return;
        int pageIndex = holder.pages.get(0).getIndex();
        if (pageIndex != state.getPageIndex()) return;
        ViewGroup parent = ((ViewGroup) pageView.getParent());
        if (parent != null) {
            // If removing the view from its old parent throws, the page view stays where it was;
            // errors while adding are ignored.
            try {
                parent.removeView(pageView);
            } catch (Exception e) {
                return;
            }
        }
        try {
            holder.layout.addView(pageView);
            pageView.onAttachedToPage(pageIndex);
        } catch (Exception e) {
        }
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The item count is computed once here; stable IDs let RecyclerView match items through
     * getItemId.
     */
    PageAdapter(OmfParser parser, PageState state, PageCache cache, boolean singlePageMode) {
        this.parser = parser;
        this.state = state;
        this.cache = cache;
        this.singlePageMode = singlePageMode;
        updateItemCount();
        setHasStableIds(true);
    }

    /**
     *  ＃{@link #state} が見開きを有効としていて、単ページモードでない場合に true。
     */
    private boolean isSpreadEnabled() {
        // singlePageMode overrides the state's spread setting.
        return state.isSpreadEnabled() && !singlePageMode;
    }

    private boolean isFullSpreadEnabled() {
        return state.isDoublePage() && !singlePageMode;
    }

    /** ＃{@link #parser} を参照して表示するパーツの総数を得る */
    private int computeItemCount() {
        // With spreads, the count is the last loaded page's spread index + 1: 9 loaded pages whose
        // last spread index is 4 give 5 items; without spreads they give 9.
        int count = parser.getLoadedPageCount();
        if (isSpreadEnabled() && count != 0) {
            OmfPage last = parser.getPage(count - 1);
            count = last.getSpreadIndex() + 1;
        }
        return count;
    }

    void updateCountAndNotify() {
        int old = pageCount;
        pageCount = computeItemCount();
        // Treats the change as growth and reports the new tail as inserted: going from 5 to 7
        // inserts positions 5 and 6.
        notifyItemRangeInserted(old, pageCount - old);
    }

    /** 表示するパーツの総数で {@link #pageCount} を更新する。 */
    void updateItemCount() {
        // Sends no notification; the caller has to notify RecyclerView itself.
        pageCount = computeItemCount();
    }

    /**
     * 表示パーツを取得して、対応する {@link ViewHolder} に設定する。holder を管理対象にいれる。
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holders.add(holder);

        final List<OmfPage> pages;
        if (isSpreadEnabled()) {
            // With spreads the position is a spread index; without them it is a page index.
            pages = parser.getSpreadPages(position);
        } else {
            pages = new ArrayList<>(1);
            pages.add(parser.getPage(position));
        }

        holder.bind(pages);
        attachPageView(holder);
    }

    public void onSpreadChanged(boolean enabled) {
    }

    /** ＃{@link #pageCount} を返す。内部で {@link #updateItemCount()} が呼ばれることはない */
    @Override
    public int getItemCount() {
        return pageCount;
    }


    /** 見開きの状態を ID の上位ビットに含める */
    @Override
    public long getItemId(int position) {
        // Bit 32 marks spreads and bit 33 double pages, so position 3 with both gives 0x300000003;
        // switching modes changes every ID, and RecyclerView treats the items as new ones.
        return position |
                (isSpreadEnabled() ? 1L << 32 : 0) |
                (isFullSpreadEnabled() ? 2L << 32 : 0);
    }

    /**
     * 読み込まれたページのサイズを記録し、そのページを表示している holder に画像を渡す。
     */
    @Override
    public void onPageLoaded(int pageIndex, Bitmap bitmap, int outWidth, int outHeight) {
        // A zero width or height means the bounds are unknown, so the recorded size is kept.
        if (outWidth * outHeight != 0) {
            OmfPage page = parser.getPage(pageIndex);
            page.setWidth(outWidth);
            page.setHeight(outHeight);
        }
        // Only the first holder that contains the page gets the bitmap.
        for (ViewHolder holder : holders) {
            if (holder.pages == null) continue;
            for (OmfPage page : holder.pages) {
                if (page.getIndex() == pageIndex) {
                    // Scale 4 because only in-memory, downsampled tasks call this listener.
                    holder.imageView.onTileLoaded(4, bitmap, pageIndex);
                    return;
                }
            }
        }
    }

    interface Listener {
        void onPageTouch(View v, MotionEvent event);
        void onRectClick(PageClickableMapRectView rectView);
        void onImageScrolled(PageImageView imageView);
    }

}
