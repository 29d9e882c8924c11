package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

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
	 * @return The center of the layout area.
	 */
	private int getViewportCenter() {
		OrientationHelper helper = OrientationHelper.createOrientationHelper(this, getOrientation());
		return (helper.getStartAfterPadding() + helper.getEndAfterPadding()) / 2;
	}

	private int getViewCenter(View v) {
		return (getOrientation() == VERTICAL)
				? (v.getTop() + v.getBottom()) / 2
				: (v.getLeft() + v.getRight()) / 2;
	}

	/**
	 * Adds the gap between pages after each page but the last in layout order, so a scroll to the
	 * end stops at the last page's edge. Must match the 80 px gap in smoothScrollToPosition and
	 * scrollToPage.
	 */
	static class PageGap extends RecyclerView.ItemDecoration {
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
				return;
			}
			LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
			if (layoutManager.getOrientation() == VERTICAL) {
				outRect.bottom = 80;
			} else if (layoutManager.getReverseLayout()) {
				outRect.left = 80;
			} else {
				outRect.right = 80;
			}
		}
	}

	/**
	 * Puts the page's own edge at the start (the right edge in a reverse layout), so the gap that
	 * PageGap adds after the page stays out of view whichever way the scroll goes.
	 */
	@Override
	public void scrollToPosition(int position) {
		scrollToPositionWithOffset(position, 0);
	}

	@Nullable
	public View findViewAt(int x, int y) {
		Rect childRect = new Rect();

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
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
		View centerView = getChildAt(0);
		View sideView = getChildAt(1);
		if (sideView != null) {
			// Pick the page nearest to the center of the viewport.
			int viewportCenter = getViewportCenter();
			int centerViewCenter = getViewCenter(centerView);
			int sideViewCenter = getViewCenter(sideView);
			if (Math.abs(centerViewCenter - viewportCenter) > Math.abs(sideViewCenter - viewportCenter)) {
				centerView = sideView;
			}
		}
		return centerView;
	}

	// Smooth scroll with a duration based on the distance to the target page.
	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		final View firstView = recyclerView.getChildAt(0);
		int pageSize = (canScrollVertically()) ? firstView.getHeight() : firstView.getWidth();

		int preDestination = recyclerView.getChildAdapterPosition(firstView) - position;
		// E.g. two pages away, 1080 px wide: 2 x 1160 = 2320 px.
		int destination = Math.abs(preDestination * (pageSize + 80));
		if (destination == 0) {// Same page: scroll back by the current offset of the view.
			destination = (int) Math.abs((canScrollVertically()) ? (firstView.getY()) : (firstView.getX()));
		}

		// Initialize custom smooth scroller
		RecyclerView.SmoothScroller smoothScroller = new PageSmoothScroller(recyclerView.getContext(), getReverseLayout(), destination) {
			@Override
			public PointF computeScrollVectorForPosition(int targetPosition) {
				return PageLayoutManager.this.computeScrollVectorForPosition(targetPosition);
			}
		};

		smoothScroller.setTargetPosition(position);
		startSmoothScroll(smoothScroller);
	}

	public void scrollToPage(RecyclerView recyclerView, int pageIndex) {
		View topView = getChildAt(0);
		int viewDiff = pageIndex - getPosition(topView);
		int x = 0;
		int y = 0;
		if (getOrientation() == VERTICAL) {
			// E.g. top 0, three pages ahead, 1000 px high: y = 3240.
			y = topView.getTop() + viewDiff * (topView.getHeight() + 80);
		} else {
			// Horizontal offsets are negated in a reverse layout.
			x = topView.getLeft() + viewDiff * (topView.getWidth() + 80) * ((getReverseLayout()) ? -1 : 1);
		}
		recyclerView.smoothScrollBy(x, y);
	}

	/**
	 * Measures every child to the full size of the layout. The page gap's insets are taken first,
	 * so the decorated size holds the gap.
	 */
	@Override
	public void measureChildWithMargins(View child, int parentWidth, int parentHeight) {
		calculateItemDecorationsForChild(child, new Rect());
		child.measure(
				View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY));
	}

	public void handleFling(RecyclerView recyclerView, float velocityX, float velocityY, float xOnScreen, float yOnScreen) {
		// Get the target view.
		View containerView = findViewAt((int) xOnScreen, (int) yOnScreen);
		if (containerView == null) {
			return;
		}
		int containerIndex = getPosition(containerView);

		float targetVelocity;
		if (getOrientation() == VERTICAL) {
			targetVelocity = velocityY;
		} else {
			targetVelocity = velocityX;
		}
		// Below the system minimum fling speed the page under the finger is restored.
		if (Math.abs(targetVelocity) < minFlingVelocity) {
			// Too slow: snap back to the current page.
			recyclerView.smoothScrollToPosition(containerIndex);
			return;
		}

		int direction = (getReverseLayout() == (targetVelocity > 0f)) ? -1 : 1;
		PageAdapter.ViewHolder viewHolder = (PageAdapter.ViewHolder) recyclerView.getChildViewHolder(containerView);
		boolean scrolledInPage;
		if (getOrientation() == VERTICAL) {
			// Scrolling within the page is tried first; only if it fails does the fling change
			// page.
			scrolledInPage = viewHolder.imageView.animateScrollBy(0, direction);
		} else {
			scrolledInPage = viewHolder.imageView.animateScrollBy(direction, 0);
		}
		int targetPageIndex = containerIndex + ((!scrolledInPage) ? direction : 0);
		// A backward fling from the first page stays at 0.
		if (targetPageIndex < 0) {
			targetPageIndex = 0;
		}
		if (scrolledInPage) {
			recyclerView.scrollToPosition(targetPageIndex);
		} else {
			recyclerView.smoothScrollToPosition(targetPageIndex);
		}
	}
}
