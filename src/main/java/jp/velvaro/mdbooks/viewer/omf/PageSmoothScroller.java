package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import jp.velvaro.mdbooks.viewer.omf.widget.LinearSmoothScroller;
import jp.velvaro.mdbooks.viewer.omf.widget.RecyclerView;

/**
 * Gives a scroll time proportional to distance, with a fixed time for long scrolls.
 */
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
		float coefficient = w(context.getResources().getDisplayMetrics());
		// E.g. 5000 px at 0.1 ms per px: 500 ms; at 10000 px or more the time is fixed at 1000 ms.
		if (totalDistance < 10000) {
			duration = (int) (Math.abs(totalDistance) * coefficient);
		} else {
			duration = 1000;
		}
		scrollDuration = duration;
	}

	@Override
	protected int C() {
		return -1;
	}

	@Override
	protected int B() {
		return forward ? 1 : -1;
	}

	@Override
	protected void D(RecyclerView.SmoothScroller.Action action) {
		PointF targetVector = A(f());
		if (targetVector == null || ((targetVector.x == 0f) && (targetVector.y == 0f))) {
			int childCount = f();
			s();
			g(childCount);
			return;
		}
		j(targetVector);
		j = targetVector;
		l = (int) (targetVector.x * 10000);
		m = (int) (targetVector.y * 10000);
		final int time = y(10000);
		// Stretch the scroll distance and time by 20%.
		action.c((int) (l * 1.2F), (int) (m * 1.2F), (int) (time * 1.2F), i);
	}

	@Override
	protected float w(DisplayMetrics displayMetrics) {
		return super.w(displayMetrics);
	}

	@Override
	protected int x(int dx) {
		double distanceInPixels = super.y(dx);
		// Rounds up, e.g. 100 gives ceil(297.97) = 298.
		return (int) Math.ceil(distanceInPixels / 0.3356);
	}

	@Override
	protected int y(int dx) {
		// E.g. distance 2000, duration 500: y(10000) = 2500. A distance of 0 makes this float
		// division infinite or NaN before the int cast.
		return (int) ((float) dx / distance * scrollDuration);
	}
}
