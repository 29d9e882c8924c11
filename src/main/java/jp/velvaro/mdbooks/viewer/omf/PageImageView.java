package jp.velvaro.mdbooks.viewer.omf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.parser.OmfPage;
import jp.velvaro.mdbooks.viewer.parser.PageSpread;

/**
 * Displays the pages of one spread as a single source image drawn from the loaded page bitmaps,
 * draws a shadow around the page area and reports taps and scale changes to its Listener.
 */
@SuppressLint("ViewConstructor")
public class PageImageView extends SubsamplingScaleImageView {
	interface Listener {
		void onPageTap(View v, MotionEvent e);
		void onScaleChanged(float fittingScale);
	}
	private Listener viewListener;
	private PageClickableMapView linkedMapView;

	private PageState pageState;
	private List<OmfPage> pages;
	private boolean singlePageOnly;
	private boolean spreadEnabled;
	private Map<OmfPage, Rect> pageRects;
	private Map<Integer, Map<Integer, Bitmap>> bitmapsBySampleSize; // Page bitmaps by page index.
	private Bitmap sourceBitmap; // The pages drawn side by side: the image this view shows.
	private Paint bitmapPaint;
	private GestureDetector detector;
	private Rect pagesBounds;
	private Rect visibleBounds;
	private Rect pageRectScratch;
	private int pageGap; // Inset of the visible area in pixels.
	private ArrayList<Integer> visiblePageIndexes;
	private NinePatchDrawable shadowDrawable;
	private Rect shadowPadding;
	private float density;

	public PageImageView(Context context, PageState pageState) {
		super(context);

		this.pageState = pageState;
		density = context.getResources().getDisplayMetrics().density;
		pageRects = new HashMap<>(2);
		// LinkedHashMap keeps the keys in insertion order, so the low-resolution bitmaps (sample
		// size 4) are drawn first, under the full ones (1).
		bitmapsBySampleSize = new LinkedHashMap<>(2);
		bitmapsBySampleSize.put(4, new HashMap<Integer, Bitmap>(2));
		bitmapsBySampleSize.put(1, new HashMap<Integer, Bitmap>(2));
		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.viewer_page_shadow);
		// onDraw grows the page area by this padding so the shadow sits outside the pages.
		shadowPadding = new Rect();
		if (shadowDrawable != null) {
			shadowDrawable.getPadding(shadowPadding);
		}
		pagesBounds = new Rect();
		this.visibleBounds = new Rect();
		this.pageRectScratch = new Rect();
		// 16 dp in pixels, e.g. 32 at density 2.
		this.pageGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
		this.visiblePageIndexes = new ArrayList<>(2);
		// The fitting scale set by applyDefaultScale is the least scale.
		setMinimumScaleType(SCALE_TYPE_CUSTOM);
		setGestureDetector(context);
	}

	/// Tack pages side by side, positioning each.
	Rect layoutPages() {
		Rect boundsRect = new Rect();
		pagesBounds.setEmpty();

		// One page shown without singlePageOnly: a LEFT or RIGHT page gets a doubled width below,
		// so it fills only its own half.
		final boolean forceSingle = pages.size() == 1 && !singlePageOnly;

		// Initialize and combine their sizes.
		for (OmfPage page : pages) {
			int pageWidth = page.getWidth();
			int pageHeight = page.getHeight();

			// The product is zero when either side is zero.
			if ((pageWidth * pageHeight) == 0) {
				// Couldn't load a page? Make up width and height.
				pageWidth = 100;
				pageHeight = 141;
			}

			// Later pages are scaled to the first page's height, e.g. first 1000 tall, next
			// 800x2000 becomes 400x1000; the width is truncated to int.
			if ((boundsRect.height() != 0) && (boundsRect.height() != pageHeight)) {
				// Adjust width by comparing a ratios, not absolute pixels.
				pageWidth *= ((float) boundsRect.height() / (float) pageHeight);
				pageHeight = boundsRect.height();
			}

			boundsRect.right += pageWidth; // boundsRect.width() is increased.
			boundsRect.bottom = pageHeight;
			// setPages must already have put a Rect for every page, or this throws.
			pageRects.get(page).set(0, 0, pageWidth, pageHeight); // Temporary set for width measurement.
		}

		// Position the rects.
		for (OmfPage page : pages) {
			Rect pageRect = pageRects.get(page);

			// With spreads disabled every page is treated as CENTER.
			switch (spreadEnabled ? page.getSpread() : PageSpread.CENTER) {
				case DEFAULT:
				case CENTER:
					// Restarts pagesBounds from this page, so earlier pages drop out of the shadow
					// area.
					pagesBounds.set(pageRect);
					break;

				case LEFT:
					if (forceSingle) {
						// Double the bounds so this page fills only its own half.
						boundsRect.right += boundsRect.width();
					}
					break;

				case RIGHT:
					if (forceSingle) {
						// Double the bounds so this page fills only its own half.
						boundsRect.right += boundsRect.width();
					}
					if (pages.size() == 1 && singlePageOnly) {
						break;
					}
					// Move page on the right.
					pageRect.offset((boundsRect.width() - pageRect.width()), 0);
					break;
			}
			pagesBounds.union(pageRect);
		}

		// The returned size can be wider than pagesBounds when a half was left empty; only
		// pagesBounds gets the shadow.
		return boundsRect;
	}

	// Keeps a loaded page bitmap, redraws the source image and refreshes the layout.
	public void onTileLoaded(final int sampleSize, Bitmap bitmap, final int pageIndex) {
		// Ignored before setPages or after setPages(null).
		if (pages == null) {
			return;
		}

		// sampleSize must be 1 or 4; any other key has no map. Bitmaps of pages not shown are
		// never drawn.
		bitmapsBySampleSize.get(sampleSize).put(pageIndex, bitmap);
		// Layout is recomputed on every load, then the default scale is reapplied.
		Rect layoutRect = layoutPages();
		if (sourceBitmap == null || sourceBitmap.getWidth() != layoutRect.width() || sourceBitmap.getHeight() != layoutRect.height()) {
			sourceBitmap = Bitmap.createBitmap(layoutRect.width(), layoutRect.height(), Bitmap.Config.ARGB_8888);
			setImage(ImageSource.cachedBitmap(sourceBitmap));
		}
		sourceBitmap.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(sourceBitmap);
		for (Map<Integer, Bitmap> bitmaps : bitmapsBySampleSize.values()) {
			for (OmfPage page : pages) {
				Bitmap pageBitmap = bitmaps.get(page.getIndex());
				if (pageBitmap != null) {
					canvas.drawBitmap(pageBitmap, null, pageRects.get(page), bitmapPaint);
				}
			}
		}
		applyDefaultScale();
		invalidate();
	}

	// Link this view with an overlay view to focus and move the overlay with
	// the center of the texture and scale on screen.
	public void syncLinkedMapView() {
		// Nothing happens until an overlay is linked and the image is placed.
		PointF translate = sourceToViewCoord(0, 0);
		if (linkedMapView == null || translate == null) {
			return;
		}

		float scale = getScale();
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float viewSourceWidthScaled = getSWidth() * scale;
		float viewSourceHeightScaled = getSHeight() * scale;
		float offsetTopScaled = (viewHeight - getSHeight()) / 2f;
		float offsetLeftScaled = (viewWidth - getSWidth()) / 2f;
		float overlayX = translate.x + (offsetLeftScaled + (viewSourceWidthScaled - viewWidth) / 2f);
		float overlayY = translate.y + (offsetTopScaled + (viewSourceHeightScaled - viewHeight) / 2f);
		linkedMapView.setScaleX(scale);
		linkedMapView.setScaleY(scale);
		linkedMapView.setX(overlayX);
		linkedMapView.setY(overlayY);
	}

	/**
	 * Rebuilds one Rect per page and drops the bitmaps of the previous pages. layoutPages places
	 * each page's bitmaps at its Rect.
	 */
	public void setPages(List<OmfPage> pages, boolean spreadEnabled, boolean singlePageOnly) {
		this.pages = pages;
		this.spreadEnabled = spreadEnabled;
		this.singlePageOnly = singlePageOnly;
		recycle();// Drop the previous image.
		sourceBitmap = null;

		for (Map<Integer, Bitmap> bitmaps : bitmapsBySampleSize.values()) {
			bitmaps.clear();
		}

		pageRects.clear();
		pagesBounds.setEmpty();
		// A null list leaves the view empty and skips layout.
		if (pages == null) {
			return;
		}
		for (OmfPage page : pages) {
			Rect pageRect = new Rect();
			pageRects.put(page, pageRect);
		}
		layoutPages();
	}

	/**
	 * Moves the view by one source width or height step in the sign of dx or dy; in right-to-left
	 * the horizontal sign is flipped. handleFling passes steps of -1, 0 or 1. Returns whether the
	 * image can still move that way, that is, it is not at that edge yet.
	 */
	public boolean animateScrollBy(int dx, int dy) {
		PointF scrollVec = getCenter();
		if (scrollVec == null) {
			return false;
		}
		float scale = getScale();
		RectF remaining = new RectF();
		getPanRemaining(remaining);
		boolean moved = false;
		if (Math.abs(dx) > 0) {
			int direction = dx * (pageState.isRightToLeft() ? -1 : 1);
			scrollVec.x += (getSWidth() * direction * scale);
			moved = ((direction > 0) ? remaining.right : remaining.left) >= 1;
		}
		if (Math.abs(dy) > 0) {
			scrollVec.y += (getSHeight() * dy * scale);
			moved |= ((dy > 0) ? remaining.bottom : remaining.top) >= 1;
		}
		animateCenter(scrollVec).withEasing(EASE_OUT_QUAD).withDuration(300).start();
		return moved;
	}

	/**
	 * Sets the starting scale and anchor; a double tap zooms between this scale and the maximum.
	 * setListener must be called first, since this runs from onTileLoaded and onSizeChanged.
	 */
	public void applyDefaultScale() {
		PointF scrollVec = new PointF(0f,0f);
		float scale = getScale();
		// The source size is known once the first page bitmap has set the image.
		if (pages != null && pageState != null && isImageLoaded()) {
			if (pageState.isDoublePage()) {
				// True when the first page's index is at or past the current page index.
				boolean right = pages.get(0).getIndex() >= pageState.getPageIndex();
				if (pageState.isSpreadActive()) {
					// Fit all pages within the screen.
					scale = Math.min((float) pages.size() * getWidth() / getSWidth(), (float) getHeight() / getSHeight());
					// The anchor picks the left or right edge; right-to-left swaps them.
					scrollVec.x = (right ^ pageState.isRightToLeft()) ? 0 : getSWidth();
				} else {
					// Fit the screen width.
					scale = (float) getWidth() / (float) getSWidth();
					scrollVec.y = right ? 0 : getSHeight();
				}
			} else {
				scale = Math.min((float) getWidth() / getSWidth(), (float) getHeight() / getSHeight());
			}
		}
		setMinScale(scale);
		setMaxScale(Math.max(density, scale));
		setDoubleTapZoomScale(getMaxScale());
		setScaleAndCenter(scale, scrollVec);
		syncLinkedMapView();
		viewListener.onScaleChanged(scale);
	}

	// Get current page index in the view. (NOT the view index of RecyclerView)
	public int getPageIndex() {
		int topPageIndex = 0;
		// Only a two-page spread checks the center; otherwise the first page counts.
		if (pageState.isSpreadActive() && pageState.isDoublePage() && pages.size() == 2) {
			PointF centerVec = getCenter();
			if (centerVec != null) {
				// In right-to-left the left half holds the second page; left-to-right flips the
				// choice.
				if (centerVec.x <= (getSWidth() / 2)) {
					topPageIndex = 1;
				}
				if (!pageState.isRightToLeft()) {
					topPageIndex = 1 - topPageIndex;
				}
			}
		}
		return pages.get(topPageIndex).getIndex();
	}

	/**
	 * Page indexes whose rect, mapped to the view, meets the view shrunk by pageGap on every side.
	 * Their order follows the page list, and a fresh array is returned each call.
	 */
	public int[] getPageIndexes() {
		this.visiblePageIndexes.clear();
		visibleBounds.set(0, 0, getWidth(), getHeight());
		visibleBounds.inset(pageGap, pageGap);

		for (OmfPage page : this.pages) {
			Rect pageRect = this.pageRects.get(page);
			if (pageRect == null || pageRect.isEmpty()) {
				continue;
			}
			sourceToViewRect(pageRect, this.pageRectScratch);
			if (Rect.intersects(this.visibleBounds, this.pageRectScratch) ) {
				this.visiblePageIndexes.add(page.getIndex());
			}
		}

		int pageCount = this.visiblePageIndexes.size();
		int[] pageIndexes = new int[pageCount];
		for (int i = 0; i < pageCount; i++) {
			pageIndexes[i] = this.visiblePageIndexes.get(i);
		}
		return pageIndexes;
	}

	public Map<OmfPage, Rect> getPageRectMap() {
		return pageRects;
	}

	// Maps a source rect to view coordinates; empty while the image is not placed.
	private void sourceToViewRect(Rect sRect, Rect vTarget) {
		PointF topLeft = sourceToViewCoord(sRect.left, sRect.top);
		PointF bottomRight = sourceToViewCoord(sRect.right, sRect.bottom);
		if (topLeft == null || bottomRight == null) {
			vTarget.setEmpty();
			return;
		}
		vTarget.set((int) topLeft.x, (int) topLeft.y, (int) bottomRight.x, (int) bottomRight.y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isReady()) {
			return;
		}
		// The overlay follows every drawn change, animations included.
		syncLinkedMapView();
		sourceToViewRect(this.pagesBounds, this.visibleBounds);
		// Negative insets grow the rect: left and right by shadowPadding.left, top and bottom by
		// shadowPadding.top.
		visibleBounds.inset(-shadowPadding.left, -shadowPadding.top);
		// visibleBounds is shared scratch; getPageIndexes resets it before use.
		shadowDrawable.setBounds(visibleBounds);
		shadowDrawable.draw(canvas);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// The fitting scale depends on the view size.
		applyDefaultScale();
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		// Single taps go to the listener; double taps, pinches and pans are the library's.
		detector.onTouchEvent(event);
		boolean ret = super.onTouchEvent(event);
		// The overlay follows every touch-driven change.
		syncLinkedMapView();
		return ret;
	}

	private void setGestureDetector(final Context context) {
		this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// The listener must be set before the first tap.
				viewListener.onPageTap(PageImageView.this, e);
				return true;
			}
		});
	}

	public void setLinkedClickableMapView(PageClickableMapView view){
		this.linkedMapView = view;
	}

	public void setListener(Listener listener){
		this.viewListener = listener;
	}
}
