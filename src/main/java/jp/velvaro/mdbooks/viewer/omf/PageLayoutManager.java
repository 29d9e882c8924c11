package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;

import jp.velvaro.mdbooks.viewer.omf.widget.LinearLayoutManager;
import jp.velvaro.mdbooks.viewer.omf.widget.OrientationHelper;
import jp.velvaro.mdbooks.viewer.omf.widget.RecyclerView;

/**
 * Linear layout with an 80 px gap between pages, page-wise flings and smooth scrolls timed by
 * distance.
 */
public class PageLayoutManager extends LinearLayoutManager {
	private final int minFlingVelocity;

	public PageLayoutManager(Context context) {
		super(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	/**
	 * Return the center of visible area of the recycler view. (The view port)
	 *
	 * @return The center of the layout area, or 0 without an orientation helper.
	 */
	private int getViewportCenter() {
		OrientationHelper view;
		if (h != null) {
			view = h;
		} else {
			return 0;
		}

		return (view.k() + view.i()) / 2;
	}

	private int getViewCenter(View v) {
		return (f == 1)
				? (v.getTop() + v.getBottom()) / 2
				: (v.getLeft() + v.getRight()) / 2;
	}

	@Override
	protected void K1(RecyclerView.Recycler recycler, RecyclerView.State state, LayoutState layoutState, LayoutChunkResult result) {
		super.K1(recycler, state, layoutState, result);
		result.a += 80;// Add the gap between pages.
	}

	@Override
	protected void Z1(int direction, int availableSpace, boolean canUseExistingSpace, RecyclerView.State state) {
		super.Z1(direction, availableSpace, canUseExistingSpace, state);
		// Must match the 80 px gap in K1, h1 and scrollToPage; direction 1 adds it, any other
		// value subtracts it.
		g.b += ((direction != 1) ? -1 : 1) * 80;
	}

	@Nullable
	public View findViewAt(int x, int y) {
		Rect childRect = new Rect();

		for (int i = 0; i < H(); i++) {
			View child = G(i);
			child.getHitRect(childRect);
			if (childRect.contains(x, y)) {
				return child;
			}
		}
		return null;
	}

	// Find a view (representing center page) containing or near the center of itself.
	public View findCenterView() {
		// Only the first two children are compared; a tie keeps the first.
		View centerView = G(0);
		View sideView = G(1);
		if (sideView != null) {
			// Pick the page nearest to the center of the viewport.
			int viewportCenter = getViewportCenter();
			int centerViewWidth = getViewCenter(centerView);
			int sideViewCenter = getViewCenter(sideView);
			if (Math.abs(centerViewWidth - viewportCenter) > Math.abs(sideViewCenter - viewportCenter)) {
				centerView = sideView;
			}
		}
		return centerView;
	}

	// Smooth scroll with a duration based on the distance to the target page.
	@Override
	public void h1(RecyclerView recyclerView, RecyclerView.State state, int position) {
		final View firstView = recyclerView.getChildAt(0);
		int pageSize = (n()) ? firstView.getHeight() : firstView.getWidth();

		int preDestination = recyclerView.m0(firstView) - position;
		// E.g. two pages away, 1080 px wide: 2 x 1160 = 2320 px.
		int destination = Math.abs(preDestination * (pageSize + 80));
		if (destination == 0) {// Same page: scroll back by the current offset of the view.
			destination = (int) Math.abs((n()) ? (firstView.getY()) : (firstView.getX()));
		}

		// Initialize custom smooth scroller
		RecyclerView.SmoothScroller smoothScroller = new PageSmoothScroller(recyclerView.getContext(), k, destination) {
			@Override
			public PointF A(int targetPosition) {
				return PageLayoutManager.this.o1(targetPosition);
			}
		};

		smoothScroller.q(position);
		i1(smoothScroller);
	}

	public void scrollToPage(RecyclerView recyclerView, int pageIndex) {
		View topView = G(0);
		int viewDiff = pageIndex - Z(topView);
		int x = 0;
		int y = 0;
		if (f == 1) {
			// E.g. top 0, three pages ahead, 1000 px high: y = 3240.
			y = topView.getTop() + viewDiff * (topView.getHeight() + 80);
		} else {
			// Horizontal offsets are negated when k is true.
			x = topView.getLeft() + viewDiff * (topView.getWidth() + 80) * ((k) ? -1 : 1);
		}
		recyclerView.a1(x, y);
	}

	/**
	 * Measures every child to the full size of the layout.
	 */
	@Override
	public void j0(View child, int parentWidth, int parentHeight) {
		child.measure(
				View.MeasureSpec.makeMeasureSpec(e0(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(S(), View.MeasureSpec.EXACTLY));
	}

	public void handleFling(RecyclerView recyclerView, float planarVelocity, float velocityY, float xOnScreen, float yOnScreen) {
		// Get the target view.
		View containerView = findViewAt((int) xOnScreen, (int) yOnScreen);
		if (containerView == null) {
			return;
		}
		int containerIndex = Z(containerView);

		float targetVelocity;
		if (f == 1) {
			targetVelocity = velocityY;
		} else {
			targetVelocity = planarVelocity;
		}
		// Below the system minimum fling speed the page under the finger is restored.
		if (Math.abs(targetVelocity) < minFlingVelocity) {
			// Too slow: snap back to the current page.
			recyclerView.b1(containerIndex);
			return;
		}

		int zoomDir = (k == (targetVelocity > 0f)) ? -1 : 1;
		PageAdapter.ViewHolder viewHolder = (PageAdapter.ViewHolder) recyclerView.o0(containerView);
		boolean zoomed;
		if (f == 1) {
			// Scrolling within the page is tried first; only if it fails does the fling change
			// page.
			zoomed = viewHolder.imageView.animateScrollBy(0, zoomDir);
		} else {
			zoomed = viewHolder.imageView.animateScrollBy(zoomDir, 0);
		}
		int targetPageIndex = containerIndex + ((!zoomed) ? zoomDir : 0);
		// A backward fling from the first page stays at 0.
		if (targetPageIndex < 0) {
			targetPageIndex = 0;
		}
		if (zoomed) {
			recyclerView.W0(targetPageIndex);
		} else {
			recyclerView.b1(targetPageIndex);
		}
	}
}
