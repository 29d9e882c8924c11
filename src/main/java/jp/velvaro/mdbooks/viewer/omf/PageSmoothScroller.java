/*
 * Scrolls the RecyclerView to a target page in a total time fixed by the distance the caller
 * passes, and spreads that time evenly over the pixels. The constructor turns the distance into a
 * duration, calculateTimeForScrolling scales each step by it, and updateActionForInterimTarget
 * aims far past the target until the target view is laid out.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PageSmoothScroller extends LinearSmoothScroller {
	private final boolean forward;
	// Time per pixel is scrollDuration / distance.
	private final float distance;
	private final float scrollDuration;

	public PageSmoothScroller(Context context, boolean direction, int totalDistance) {
		super(context);
		this.forward = direction;
		this.distance = totalDistance;
		int duration; // in milliseconds.
		float coefficient = calculateSpeedPerPixel(context.getResources().getDisplayMetrics());
		// Example: at a base speed of 0.0625 ms per px, 2000 px gives 125 ms; a distance of 10000
		// px or more is capped at 1000 ms.
		if (totalDistance < 10000) {
			duration = (int) (Math.abs(totalDistance) * coefficient);
		} else {
			duration = 1000;
		}
		scrollDuration = duration;
	}

	@Override
	protected int getVerticalSnapPreference() {
		return SNAP_TO_START;
	}

	@Override
	protected int getHorizontalSnapPreference() {
		// The layout manager passes its reverse-layout flag as direction, so reversed horizontal
		// pages line up at their end edge.
		return forward ? SNAP_TO_END : SNAP_TO_START;
	}

	@Override
	protected void updateActionForInterimTarget(RecyclerView.SmoothScroller.Action action) {
		PointF targetVector = computeScrollVectorForPosition(getTargetPosition());
		if (targetVector == null || ((targetVector.x == 0f) && (targetVector.y == 0f))) {
			action.jumpTo(getTargetPosition());
			stop();
			return;
		}
		normalize(targetVector);
		mTargetVector = targetVector;
		// While the target is not laid out, this heads 10000 px along the unit vector; stretching
		// both distance and time by 1.2 keeps the speed the same.
		mInterimTargetDx = (int) (targetVector.x * 10000);
		mInterimTargetDy = (int) (targetVector.y * 10000);
		final int time = calculateTimeForScrolling(10000);
		// Stretch the scroll distance and time by 20%.
		action.update((int) (mInterimTargetDx * 1.2F), (int) (mInterimTargetDy * 1.2F), (int) (time * 1.2F), mLinearInterpolator);
	}

	@Override
	protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
		return super.calculateSpeedPerPixel(displayMetrics);
	}

	@Override
	protected int calculateTimeForDeceleration(int dx) {
		double scrollTime = super.calculateTimeForScrolling(dx);
		return (int) Math.ceil(scrollTime / 0.3356);
	}

	@Override
	protected int calculateTimeForScrolling(int dx) {
		// Example: with distance 2000 and duration 125 ms, a 1000 px step takes 62 ms.
		return (int) ((float) dx / distance * scrollDuration);
	}
}
