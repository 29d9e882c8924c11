package jp.velvaro.mdbooks.viewer.omf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.omf.subscaleview.ImageViewState;
import jp.velvaro.mdbooks.viewer.omf.subscaleview.SubsamplingScaleImageView;
import jp.velvaro.mdbooks.viewer.omf.subscaleview.decoder.ImageRegionDecoder;
import jp.velvaro.mdbooks.viewer.parser.OmfPage;
import jp.velvaro.mdbooks.viewer.parser.PageSpread;

/**
 * Displays the pages of one spread as a single source image, draws a shadow around the page area
 * and reports taps and scale changes to its Listener.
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
	private Map<Integer, List<Tile>> tilesBySampleSize;
	private Map<Tile, Integer> tilePageIndexes; // Page index bound to each tile.
	private Rect pagesBounds;
	private Rect visibleBounds;
	private Rect pageRectScratch;
	private int pageGap; // Inset of the visible area in pixels.
	private ArrayList<Integer> visiblePageIndexes;
	private NinePatchDrawable shadowDrawable;
	private Rect shadowPadding;
	private float density;
	private ImageRegionDecoder regionDecoder;

	public PageImageView(Context context, PageState pageState) {
		super(context);

		this.pageState = pageState;
		density = context.getResources().getDisplayMetrics().density;
		pageRects = new HashMap<>(2);
		// LinkedHashMap keeps the keys in insertion order, so setPages creates each page's tiles
		// for sample size 1 before those for 4.
		tilesBySampleSize = new LinkedHashMap<>(2);
		tilesBySampleSize.put(1, new ArrayList<Tile>(2));
		tilesBySampleSize.put(4, new ArrayList<Tile>(2));
		tilePageIndexes = new HashMap<>(4);
		shadowDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.d);
		// onDraw grows the page area by this padding so the shadow sits outside the pages.
		shadowPadding = new Rect();
		if (shadowDrawable != null) {
			shadowDrawable.getPadding(shadowPadding);
		}
		pagesBounds = new Rect();
		this.visibleBounds = new Rect();
		this.visibleBounds = new Rect();
		this.pageRectScratch = new Rect();
		// 16 dp in pixels, e.g. 32 at density 2.
		this.pageGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
		this.visiblePageIndexes = new ArrayList<>(2);
		// This decoder decodes nothing and reports not ready; page bitmaps are supplied through
		// onTileLoaded.
		regionDecoder = new ImageRegionDecoder() {
			@Override
			public Point a(Context context, Uri uri) throws Exception {
				return null;
			}

			@Override
			public Bitmap b(Rect rect, int i) {
				return null;
			}

			@Override
			public boolean isReady() {
				return false;
			}

			@Override
			public void recycle() {

			}
		};
	}

	@Override
	synchronized protected void H(Point sSize) {
		// Use the prebuilt page tiles instead of decoding regions.
		this.D(true);
		this.m = 4;
		this.n = this.tilesBySampleSize;
		applyDefaultScale();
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

	// Binds a loaded page bitmap to its tile and refreshes the layout.
	public void onTileLoaded(final int sampleSize, Bitmap bitmap, final int pageIndex) {
		// Ignored before setPages or after setPages(null).
		if (pages == null) {
			return;
		}

		// sampleSize must be 1 or 4; any other key has no list.
		List<Tile> tiles = tilesBySampleSize.get(sampleSize);
		for (Tile tile : tiles) {
			if (tilePageIndexes.get(tile) == pageIndex) {
				tile.c = bitmap;
				tile.d = false;
				break;
			}
		}
		// Layout is recomputed on every load, then the default scale is reapplied.
		Rect layoutRect = layoutPages();
		H = layoutRect.width();
		I = layoutRect.height();
		applyDefaultScale();
		S();
	}

	// Link this view with an overlay view to focus and move the overlay with
	// the center of the texture and scale on screen.
	public void syncLinkedMapView() {
		// Nothing happens until an overlay is linked and C is set.
		if (linkedMapView == null || C == null) {
			return;
		}

		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float viewSourceWidthScaled = getSWidth() * A;
		float viewSourceHeightScaled = I * A;
		float offsetTopScaled = (viewHeight - getSHeight()) / 2f;
		float offsetLeftScaled = (viewWidth - getSWidth()) / 2f;
		float overlayX = C.x + (offsetLeftScaled + (viewSourceWidthScaled - viewWidth) / 2f);
		float overlayY = C.y + (offsetTopScaled + (viewSourceHeightScaled - viewHeight) / 2f);
		linkedMapView.setScaleX(A);
		linkedMapView.setScaleY(A);
		linkedMapView.setX(overlayX);
		linkedMapView.setY(overlayY);
	}

	/**
	 * Rebuilds one Rect per page and one tile per sample size per page, so two pages give four
	 * tiles. All tiles of a page share its Rect, so layoutPages moves them together.
	 */
	public void setPages(List<OmfPage> pages, boolean spreadEnabled, boolean singlePageOnly) {
		this.pages = pages;
		this.spreadEnabled = spreadEnabled;
		this.singlePageOnly = singlePageOnly;
		this.n = null;// Drop the previous tile map.
		W(true);

		for (List<Tile> tiles : tilesBySampleSize.values()) {
			tiles.clear();
		}

		pageRects.clear();
		tilePageIndexes.clear();
		pagesBounds.setEmpty();
		// A null list leaves the view empty and skips layout.
		if (pages == null) {
			return;
		}
		for (OmfPage page : pages) {
			Rect pageRect = new Rect();
			pageRects.put(page, pageRect);
			for (Map.Entry<Integer, List<Tile>> entry : tilesBySampleSize.entrySet()) {
				Tile tile = new Tile();
				tile.b = entry.getKey();
				tile.d = true;
				tile.e = true;
				tile.a = pageRect; // Rect was initialized above.
				tile.f = new Rect();
				tile.g = new Rect(pageRect); // Match tile.a.
				entry.getValue().add(tile);
				// onTileLoaded finds a tile by this page index.
				tilePageIndexes.put(tile, page.getIndex());
			}
		}
		Rect boundsRect = layoutPages();
		T(regionDecoder, boundsRect.width(), boundsRect.height(), 0);
	}

	/**
	 * Moves the view by one Z() or Y() step in the sign of dx or dy; in right-to-left the
	 * horizontal sign is flipped. handleFling passes steps of -1, 0 or 1.
	 */
	public boolean animateScrollBy(int dx, int dy) {
		PointF scrollVec = getCenter();
		if (scrollVec == null) {
			return false;
		}
		if (Math.abs(dx) > 0) {
			scrollVec.x += (Z() * dx * A * (pageState.isRightToLeft() ? -1 : 1));
		}
		if (Math.abs(dy) > 0) {
			scrollVec.y += (Y() * dy * A);
		}
		// The overlay is synced after 400 ms, past the 300 ms animation.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				syncLinkedMapView();
			}
		}, 400);
		return new SubsamplingScaleImageView.AnimationBuilder(scrollVec).c(1).e(true).b(300).a();
	}

	/**
	 * Sets the starting scale and anchor. setListener must be called first, since this runs from
	 * H() and onSizeChanged.
	 */
	public void applyDefaultScale() {
		PointF scrollVec = new PointF(0f,0f);
		if (pages != null && pageState != null) {
			if (pageState.isDoublePage()) {
				// True when the first page's index is at or past the current page index.
				boolean right = pages.get(0).getIndex() >= pageState.getPageIndex();
				if (pageState.isSpreadActive()) {
					// Fit all pages within the screen.
					A = Math.min((float) pages.size() * getWidth() / getSWidth(), (float) getHeight() / getSHeight());
					// The anchor picks the left or right edge; right-to-left swaps them.
					scrollVec.x = (right ^ pageState.isRightToLeft()) ? 0 : getSWidth();
				} else {
					// Fit the screen width.
					A = (float) getWidth() / (float) getSWidth();
					scrollVec.y = right ? 0 : getSHeight();
				}
			} else {
				A = N();
			}
		}
		X(new ImageViewState(A, scrollVec, 0));
		setDoubleTapZoomScale(A);
		setMaxScale(Math.max(density, A));
		syncLinkedMapView();
		viewListener.onScaleChanged(A);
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
	 * Page indexes whose rect, after f0, meets the view shrunk by pageGap on every side. Their
	 * order follows the page list, and a fresh array is returned each call.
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
			f0(pageRect, this.pageRectScratch);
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

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!K()) {
			return;
		}
		f0(this.pagesBounds, this.visibleBounds);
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
	protected int t() {
		return 1;
	}

	@Override
	protected void V(boolean v) {

	}

	@Override
	protected void y(PointF sat, PointF vFocus) {
		if (!this.v) {
			if (this.G != null) {
				sat.x = this.G.x;
				sat.y = this.G.y;
			} else {
				sat.x = (float) (Z() / 2);
				sat.y = (float) (Y() / 2);
			}
		}

		float doubleTapZoomScale = (A == y) ? q : y;
		// E.g. target 2.0: zoomIn holds while A is at or below 1.8.
		boolean zoomIn = (double) A <= 0.9 * doubleTapZoomScale;
		if (z == 3) {
			c0(doubleTapZoomScale, sat);
		} else if (z == 2 || !zoomIn || !this.v) {
			new SubsamplingScaleImageView.AnimationBuilder(doubleTapZoomScale, sat).d(false).a();
		} else if (z == 1) {
			new SubsamplingScaleImageView.AnimationBuilder(doubleTapZoomScale, sat, vFocus).d(false).a();
		}
		invalidate();
		// Like animateScrollBy, the overlay is synced again once the view has moved.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				syncLinkedMapView();
			}
		}, 400);
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event) {
		boolean ret = super.onTouchEvent(event);
		// The overlay follows every touch-driven change.
		syncLinkedMapView();
		return ret;
	}

	@Override
	protected void setGestureDetector(final Context context) {
		this.Q = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (w && g0 && C != null) {
					setGestureDetector(context);
					if (x) {
						// Start a quick-scale gesture from the tapped point.
						V = new PointF(e.getX(), e.getY());
						D = new PointF(C.x, C.y);
						B = A;
						O = true;
						M = true;
						b0 = m0(V);
						c0 = -1f;
						d0 = new PointF(b0.x,b0.y);
						e0 = false;
						syncLinkedMapView();
						return false;
					} else {
						y(m0(new PointF(e.getX(), e.getY())), new PointF(e.getX(), e.getY()));
						return true;
					}
				}
				return super.onDoubleTapEvent(e);
			}

			@Override
			public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
				if (!v || !g0 || C == null || motionEvent == null || motionEvent1 == null) {
					return super.onFling(motionEvent, motionEvent1, velocityX, velocityY);
				}

				if ((Math.abs(motionEvent.getX() - motionEvent1.getX()) > 50 || Math.abs(motionEvent.getY() - motionEvent1.getY()) > 50) && (Math.abs(velocityX) > 500 || Math.abs(velocityY) > 500) && !M) {
					PointF scrollVec = getCenter();
					if (scrollVec != null) {
						scrollVec.x -= velocityX * 0.375f / A;
						scrollVec.y -= 0.375f * velocityY / A;
					}
					syncLinkedMapView();
				}
				return super.onFling(motionEvent, motionEvent1, velocityX, velocityY);
			}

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
