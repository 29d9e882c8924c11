/*
 * Places one invisible PageClickableMapRectView over the PageImageView for each clickable area of
 * the pages it shows. setPages stores the pages and the image view. rebuildRects runs on layout
 * and size changes and after each image load; it clears all children and lays out areas for each
 * page with a map, using the image view's page rectangles scaled by the map size. Taps on areas
 * reach the Listener through ClickableMapTouchListener, and multi-touch is passed to the image
 * view so zooming still works over the areas.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velvaro.mdbooks.viewer.parser.OmfPage;

@SuppressLint("ViewConstructor")
public class PageClickableMapView extends FrameLayout {

    private Context context;

    /**
     * Pages from the last setPages call; null once the holder is recycled.
     */
    private List<OmfPage> pages;

    private boolean spreadMode;
    private boolean coverMode;
    private PageImageView imageView;
    private Listener listener;

    /**
     * True once the current build has added an area; only then are multi-touch events forwarded.
     */
    public boolean hasRects = false;

    private Map<OmfPage, Rect> pageRects; // ページごとの矩形


    /**
     * Sizes this overlay to the image view's source width and height, centred, then adds an area
     * view for each area of the map at the page's rectangle from the image view.
     */
    public void layoutRects(OmfPage page , PageClickableMap map) {

        Map<OmfPage, Rect>  rects = imageView.getPageRectMap();
        float sourceWidth = imageView.getSWidth();
        float sourceHeight = imageView.getSHeight();



        FrameLayout.LayoutParams sparams = new FrameLayout.LayoutParams(0, 0);
        sparams.width = Math.round(sourceWidth);
        sparams.height = Math.round(sourceHeight);

        sparams.leftMargin = 0;
        sparams.topMargin = 0;
        sparams.gravity = Gravity.CENTER;

        this.setClipChildren(false);


        this.setX(0f);
        this.setY(0f);


        this.setLayoutParams(sparams);

        Rect rect = rects.get(page);
        int mapWidth = rect.right - rect.left;
        // Pages whose rectangle is 100 px wide or less get no area views.
        if(mapWidth>100) {

            // Areas are placed at the page's own rect, so the right page of a spread is shifted
            // by the width of the pages before it.
            int[] diffs = {rect.left, rect.top};

            // Map coordinates are scaled to the page's rect when the map gives its size.
            float scaleX = map.width > 0 ? (float) mapWidth / map.width : 1f;
            float scaleY = map.height > 0 ? (float) rect.height() / map.height : 1f;

            List<PageClickableMapRect> clickableRects = map.rects;
            // ページ内のマップの座標データを取り出す
            for (int i = 0; i < clickableRects.size(); i++) {
                hasRects = true;

                PageClickableMapRectView rectView = new PageClickableMapRectView(this.context);
                PageClickableMapRect info = clickableRects.get(i);

                rectView.rect = info;
                FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(0, 0);
                lparams.width = Math.round(info.width * scaleX);
                lparams.height = Math.round(info.height * scaleY);


                lparams.leftMargin = Math.round(info.left * scaleX) + diffs[0];
                lparams.topMargin = Math.round(info.top * scaleY) + diffs[1];

                rectView.setMinimumWidth(lparams.width);
                rectView.setMinimumHeight(lparams.height);

                rectView.setLayoutParams(lparams);
                rectView.setClickable(false);
                // Alpha 0 hides the area, but it still receives touches.
                rectView.setAlpha(0f);
                rectView.setBackgroundColor(Color.WHITE);


                ClickableMapTouchListener touchListener = new ClickableMapTouchListener();
                // Each area keeps the listener set at build time; a later setListener only takes
                // effect after the next rebuild.
                touchListener.listener = listener;
                rectView.setOnTouchListener(touchListener);

                this.addView(rectView);
                rectView.measure(lparams.width, lparams.height);
                rectView.invalidate();
                rectView.requestLayout();


            }

        }

        this.invalidate();
        this.requestLayout();


    }

    public void setPageState(PageState state) {
    }

    private boolean isSpreadMode() {
         return spreadMode;
    }

    public void rebuildRects(){

        // Old areas are removed first, so rebuilds do not stack views.
        this.removeAllViews();
        hasRects = false;

        // ImageView がないと何もできない
        if (imageView == null) return;

        if(null==pages){
            return;
        }

        for(OmfPage page: pages){
            PageClickableMap map = page.getClickableMap();
            if(null != map && map.hasRects()){
                layoutRects(page, map);
                // The image view syncs the overlay after each page's areas are laid out.
                imageView.syncLinkedMapView();
            }
        }

    }

    public PageClickableMapView(Context context , PageState state) {
        super(context);

        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        this.context = context;

        pageRects = new HashMap<>(2);

    }

    public void setPages(List<OmfPage> pages,boolean spreadMode,boolean coverMode,PageImageView imageView){
        this.pages = pages;
        this.spreadMode = spreadMode;
        this.coverMode = coverMode;
        this.imageView =  imageView;
        // Rebinding drops the rectangles of the previous pages.
        pageRects.clear();
        if (pages == null) return;
        for(OmfPage page:pages){
            Rect r = new Rect();
            pageRects.put(page, r);
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

            // マルチタッチは ImageView に渡す
            if (hasRects && event.getPointerCount() > 1) {
                imageView.dispatchTouchEvent(event);
                return true;
            }

        // Single-pointer events go on to the area views.
        return false;
    }



    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        // Only a new size or position rebuilds; the rebuild's own layout pass and any other one
        // leave the areas and the zoom as they are.
        if (changed) {
            rebuildRects();

            // A delayed reset to the default scale is posted for the new layout.
            Handler handler = new Handler();
            // 400 ms after each changed layout, the image view returns to its default scale; the
            // Handler posts to the main thread's looper.
            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    if(null!=imageView) {
                        imageView.applyDefaultScale();
                    }
                }
            }, 400);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        rebuildRects();


    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(hasRects){
            if (event.getPointerCount() > 1) {
                imageView.dispatchTouchEvent(event);
            }
        }

        // The overlay never consumes a touch itself, so touches outside the areas fall through to
        // the image view below.
        return false;
    }

    interface Listener {
        void onRectClick(PageClickableMapRectView tappedRectView);
    }

    public void setListener(Listener listener) {
        this.listener= listener;
    }

    class ClickableMapTouchListener implements OnTouchListener {
        public Listener listener;

        @Override
        public boolean onTouch(View v,MotionEvent event){
            // Only attached to PageClickableMapRectView, so the cast holds.
            PageClickableMapRectView tappedRect = (PageClickableMapRectView)v;

            // Fires only while the press is still within 400 ms; returning true then skips the
            // view's onTouchEvent for this up, so the timer, not stopLongPress, resets the state.
            if(MotionEvent.ACTION_UP == event.getAction()) {
                 if (1 == tappedRect.touchState) {
                     listener.onRectClick(tappedRect);
                     return true;
                }
            }
            return false;
        }

    }
}
