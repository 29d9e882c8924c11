/*
 * Turns touch events on an adapter's view into pan, pinch, quick-scale, double-tap zoom and fling
 * by changing the view's translation and scale. handleTouch feeds each event to a
 * ScaleGestureDetector and then a GestureDetector. Their callbacks record anchor translation and
 * scroll, apply the new transform and call clampToBounds. clampToBounds keeps translation in the
 * range where the scaled view covers its box and passes the excess to adapter.scrollTo. Whatever
 * the adapter cannot scroll is reported to the listener as overscroll.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import androidx.core.view.ScaleGestureDetectorCompat;

/**
 * 拡大縮小とスクロールの補助クラス。
 */
class ZoomScrollHelper {
    /**
     * Bit flags OR-ed into gestureState; handleTouch clears them on every event, so each flag
     * describes only what the current event started.
     */
    private static final int STATE_FLAG_PANNING = 1;
    private static final int STATE_FLAG_ZOOMING = 2;
    private static final int STATE_FLAG_QUICK_SCALING = 4;
    private static final int STATE_FLAG_ANIMATING = 8;
    private static final int STATE_FLAG_FLINGING = 0x10;
    /**
     * Set when a touch lands while a fling is still running; handleTouch then rewrites that
     * ACTION_DOWN to ACTION_CANCEL.
     */
    private static final int STATE_FLAG_CANCEL_TOUCH = 0x20;

    private final OnZoomScrollListener listener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final Runnable flingRunnable;
    private final Scroller scroller;

    private ScrollAdapter adapter;

    private MotionEvent lastEvent;
    /**
     * startScale and startSpan are captured in onScaleBegin; the limits default to 1x and 5x, and
     * a double tap toggles between 1x and doubleTapScale, 2x by default.
     */
    private float startScale, startSpan, minScale = 1f, maxScale = 5f, doubleTapScale = 2f;
    private View targetView;
    /**
     * Share of the fling speed that is horizontal, used to split the scroller's overall velocity
     * between the two axes when reporting fling overscroll.
     */
    private float horizontalFlingRatio;
    /**
     * True when the next onScroll must re-anchor startTranslation and startScroll from the current
     * view state before applying any distance.
     */
    private boolean anchorPending;
    /**
     * Per-axis flags so onFlingOverscroll fires at most once per axis per fling; preset in onFling
     * when that axis cannot move at all.
     */
    private boolean horizontalEdgeHit;
    private boolean verticalEdgeHit;
    /**
     * startTranslation and startScroll form the gesture anchor, scrollDelta sums onScroll
     * distances since that anchor, and pinchFocus is the focus point when the pinch began.
     */
    private PointF startTranslation = new PointF(), pinchFocus = new PointF(), scrollDelta = new PointF();
    private Point startScroll = new Point();
    private int gestureState;
    /**
     * Reused buffers: pointBuffer is returned by both toLocalPoint and clampToBounds, and
     * mappedRect by both bounds methods, so callers must read the values out before the next such
     * call.
     */
    private final Matrix inverseMatrix = new Matrix();
    private final RectF mappedRect = new RectF();
    private final float[] pointBuffer = new float[] { 0, 0 };

    ZoomScrollHelper(ScrollAdapter adapter, OnZoomScrollListener listener) {
        final View view = adapter.getView();
        this.adapter = adapter;
        this.listener = listener;
        this.targetView = adapter.getView();
        // The scroller drives flings from origin 0,0; flingRunnable subtracts its current offset
        // from startTranslation on each step.
        this.scroller = new Scroller(view.getContext(), null, true);

        // onDown で scroller を止め、一本指なら次の onScroll で基準位置を取り直させる。
        this.gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A down that stops a running fling marks the touch for cancellation in
                // handleTouch.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    gestureState |= STATE_FLAG_CANCEL_TOUCH;
                }
                // A single-pointer down sets anchorPending so the next onScroll re-anchors; this
                // line never clears it.
                anchorPending |= 1 == e.getPointerCount();
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                // ignore
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Skipped while the scale detector is in progress, so pan and zoom do not both
                // write translation.
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                // The first scroll after a down or a finished pinch re-anchors, so distances are
                // measured from the current transform.
                if (anchorPending) {
                    scrollDelta.set(0, 0);
                    startTranslation.set(view.getTranslationX(), view.getTranslationY());
                    startScroll.set(adapter.getScrollX(), adapter.getScrollY());
                    anchorPending = false;
                }
                // GestureDetector distances are previous minus current position, so dragging right
                // by 10 px gives distanceX -10 and translation rises by 10: the content follows
                // the finger.
                scrollDelta.offset(distanceX, distanceY);
                float refTransX = startTranslation.x - scrollDelta.x;
                float refTransY = startTranslation.y - scrollDelta.y;

                view.setTranslationX(refTransX);
                view.setTranslationY(refTransY);

                // The returned deltas are what neither translation nor adapter scrolling absorbed;
                // positive x is reported as the right edge and negative as the left.
                float[] deltas = clampToBounds();
                if (deltas[0] != 0 && canPanHorizontally() && !scaleDetector.isInProgress()) {
                    // ratio is the drag step over the view width, e.g. 12 px on a 600 px view
                    // gives 0.02; position is the touch coordinate on the other axis divided by
                    // the view's far edge.
                    listener.onOverscroll(
                            deltas[0] > 0 ? OnZoomScrollListener.RIGHT : OnZoomScrollListener.LEFT,
                            Math.abs(distanceX / view.getWidth()),
                            e2.getY() / view.getBottom());
                }
                if (deltas[1] != 0 && canPanVertically() && !scaleDetector.isInProgress()) {
                    listener.onOverscroll(
                            deltas[1] > 0 ? OnZoomScrollListener.BOTTOM : OnZoomScrollListener.TOP,
                            Math.abs(distanceY / view.getHeight()),
                            e2.getX() / view.getRight());
                }
                // Assigned rather than OR-ed, so this replaces any flag set earlier for the same
                // event.
                gestureState = STATE_FLAG_PANNING;
                listener.onTransformChanged();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // ignore
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling starts only when nothing else was recognized on this event, e.g. not
                // when a pinch ended on the same UP.
                if (gestureState != 0) {
                    return true;
                }
                gestureState = 0;
                startTranslation.set(view.getTranslationX(), view.getTranslationY());
                startScroll.set(adapter.getScrollX(), adapter.getScrollY());
                anchorPending = false;

                // Velocities are negated so the scroller's positions run opposite to the finger;
                // subtracting them from startTranslation makes the content travel with the fling.
                int sx = Math.round(-velocityX);
                int sy = Math.round(-velocityY);

                // Axes that cannot move in the fling direction are marked as already hit, so they
                // never report fling overscroll; zero velocity counts as unable to move.
                horizontalEdgeHit = !canMoveHorizontally(sx);
                verticalEdgeHit = !canMoveVertically(sy);
                // Example: velocities (-300, 400) give sx 300, sy -400, a sum of 700 and a
                // horizontal ratio of about 0.43.
                float sum = Math.abs(sx) + Math.abs(sy);
                horizontalFlingRatio = sum > 0f ? (Math.abs(sx) / sum) : 0f;
                // Unbounded limits leave all clamping to clampToBounds on each step of
                // flingRunnable.
                scroller.fling(0, 0, sx, sy,
                        Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
                view.post(flingRunnable);
                gestureState |= STATE_FLAG_FLINGING;
                return true;
            }
        });
        this.gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(final MotionEvent e) {
                // Acts only on the UP of the second tap, and not during a pinch or quick scale.
                if (e.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                if (isScaling()) {
                    return true;
                }

                // Anchors at the current transform so the clampToBounds call below measures scroll
                // from here.
                startTranslation.set(view.getTranslationX(), view.getTranslationY());
                startScroll.set(adapter.getScrollX(), adapter.getScrollY());
                anchorPending = false;
                float refScale0 = view.getScaleX();
                // Zooms to doubleTapScale from 1x or below, otherwise back to 1x.
                float refScale1 = refScale0 <= 1f ? doubleTapScale : 1f;

                // ズームイン後 translation が合うように scroll, translation を調整する
                float viewCenterX = view.getWidth() / 2;
                float viewCenterY = view.getHeight() / 2;
                // The pivot moves to the tapped content point while translation compensates, so
                // the view does not jump before the animation.
                float[] p1 = toLocalPoint(e.getX(), e.getY());
                setPivotKeepingPosition(p1[0], p1[1]);

                float refTransX0 = view.getTranslationX();
                float refTransY0 = view.getTranslationY();
                // The target translation shifts by the distance from the tap to the view center,
                // which brings the tapped point to the center.
                float refTransX1 = viewCenterX + refTransX0 - e.getX();
                float refTransY1 = viewCenterY + refTransY0 - e.getY();

                // Re-read after the pivot change, because setPivotKeepingPosition altered
                // translation.
                refScale0 = view.getScaleX();
                refTransX0 = view.getTranslationX();
                refTransY0 = view.getTranslationY();

                int scrollX0 = view.getScrollX();
                int scrollY0 = view.getScrollY();

                // 前準備
                view.setTranslationX(refTransX1);
                // The end state is applied for real and clamped so the resulting translation and
                // scroll can be measured, then undone below so the animator starts from the
                // current state.
                view.setTranslationY(refTransY1);
                view.setScaleX(refScale1);
                view.setScaleY(refScale1);
                clampToBounds();

                // 後状況
                int scrollX1 = view.getScrollX();
                int scrollY1 = view.getScrollY();
                float refTransX2 = view.getTranslationX();
                float refTransY2 = view.getTranslationY();

                // 前状況に戻す
                view.setScrollX(scrollX0);
                view.setScrollY(scrollY0);
                view.setScaleX(refScale0);
                view.setScaleY(refScale0);
                view.setTranslationX(refTransX0);
                view.setTranslationY(refTransY0);

                // 遷移
                ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                        PropertyValuesHolder.ofFloat("scaleX", refScale1),
                        PropertyValuesHolder.ofFloat("scaleY", refScale1),
                        PropertyValuesHolder.ofFloat("translationX", refTransX2),
                        PropertyValuesHolder.ofFloat("translationY", refTransY2),
                        PropertyValuesHolder.ofInt("scrollX", scrollX1),
                        PropertyValuesHolder.ofInt("scrollY", scrollY1)
                );
                // All six properties animate together over 250 ms to the clamped end values.
                animator.setDuration(250);
                animator.start();

                gestureState = STATE_FLAG_ANIMATING;
                return true;
            }
        });

        this.scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scale is the start scale times the span ratio, with the ratio floored at 0.1,
                // clamped to [minScale, maxScale]. E.g. start 1.5 with a span growing from 200 to
                // 300 gives 2.25. If minScale exceeds maxScale, maxScale wins because it is
                // applied last.
                float scale = Math.min(Math.max(startScale * Math.max(detector.getCurrentSpan() / startSpan, 0.1f), minScale), maxScale);
                view.setScaleX(scale);
                view.setScaleY(scale);

                // Translation follows the movement of the pinch focus since onScaleBegin, so the
                // content drags with the fingers while zooming.
                float ox = detector.getFocusX() - pinchFocus.x;
                float oy = detector.getFocusY() - pinchFocus.y;
                view.setTranslationX(startTranslation.x + ox);
                view.setTranslationY(startTranslation.y + oy);

                clampToBounds();

                // Reads lastEvent, so handleTouch must set it before feeding the detector; a
                // single pointer here means a one-finger quick scale.
                gestureState = lastEvent.getPointerCount() > 1 ? STATE_FLAG_ZOOMING : STATE_FLAG_QUICK_SCALING;
                listener.onTransformChanged();
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Stops any fling, moves the pivot under the focus point without a visible jump
                // and records the anchors onScale works from.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                float[] p0 = toLocalPoint(detector.getFocusX(), detector.getFocusY());
                setPivotKeepingPosition(p0[0], p0[1]);
                startTranslation.set(view.getTranslationX(), view.getTranslationY());
                startScroll.set(adapter.getScrollX(), adapter.getScrollY());
                startScale = view.getScaleX();
                startSpan = detector.getCurrentSpan();
                pinchFocus.set(detector.getFocusX(), detector.getFocusY());
                gestureState = lastEvent.getPointerCount() > 1 ? STATE_FLAG_ZOOMING : STATE_FLAG_QUICK_SCALING;
                listener.onTransformChanged();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Forces the next one-finger scroll to re-anchor, since the pinch changed
                // translation and scale under the old anchor.
                anchorPending = true;
                gestureState = lastEvent.getPointerCount() > 1 ? STATE_FLAG_ZOOMING : STATE_FLAG_QUICK_SCALING;
                listener.onTransformChanged();
            }
        });
        // Quick scale lets a double tap followed by a drag zoom with one finger; such gestures are
        // flagged STATE_FLAG_QUICK_SCALING.
        ScaleGestureDetectorCompat.setQuickScaleEnabled(this.scaleDetector, true);

        this.flingRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends once the scroller is finished or aborted; otherwise the runnable
                // reposts itself to the view's queue after each step.
                if (!scroller.computeScrollOffset()) {
                    return;
                }
                float refTransX = startTranslation.x - scroller.getCurrX();
                float refTransY = startTranslation.y - scroller.getCurrY();
                view.setTranslationX(refTransX);
                view.setTranslationY(refTransY);

                float[] deltas = clampToBounds();
                // Each axis reports at most once per fling, with its share of the scroller's
                // current speed.
                if (deltas[0] != 0 && !horizontalEdgeHit) {
                    listener.onFlingOverscroll(
                            deltas[0] > 0 ? OnZoomScrollListener.RIGHT : OnZoomScrollListener.LEFT,
                            scroller.getCurrVelocity() * horizontalFlingRatio);
                    horizontalEdgeHit = true;
                }
                if (deltas[1] != 0 && !verticalEdgeHit) {
                    listener.onFlingOverscroll(
                            deltas[1] > 0 ? OnZoomScrollListener.BOTTOM : OnZoomScrollListener.TOP,
                            scroller.getCurrVelocity() * (1 - horizontalFlingRatio));
                    verticalEdgeHit = true;
                }

                // Once both axes have hit an edge the fling is aborted, so the next run sees
                // computeScrollOffset return false and stops.
                if (horizontalEdgeHit && verticalEdgeHit) {
                    scroller.abortAnimation();
                }
                listener.onTransformChanged();
                view.post(this);
            }
        };
    }

    /**
     * Horizontal pan counts as possible when the translation range has width, meaning the scaled
     * view is wider than its box, or the view can scroll either way.
     */
    private boolean canPanHorizontally() {
        return getTranslatedBounds().width() > 0 || adapter.getView().canScrollHorizontally(1) || adapter.getView().canScrollHorizontally(-1);
    }

    /**
     * offset is the negated fling velocity: a positive value moves content left, which needs
     * translation above bounds.left or a view that can scroll right. Zero returns false.
     */
    private boolean canMoveHorizontally(int offset) {
        if (offset == 0) {
            return false;
        }
        RectF bounds = getTranslatedBounds();

        // オーバースクロールできる余裕があるかまず調べる。あるようなら true を返す。
        boolean overscroll = offset > 0
                ? adapter.getView().getTranslationX() > bounds.left
                : adapter.getView().getTranslationX() < bounds.right;
        if (overscroll) {
            return true;
        }

        // targetView でスクロールできる余裕を問い合わせる。
        return targetView.canScrollHorizontally(offset);
    }

    private boolean canPanVertically() {
        return getTranslatedBounds().height() > 0 || adapter.getView().canScrollVertically(1) || adapter.getView().canScrollVertically(-1);
    }

    private boolean canMoveVertically(int offset) {
        if (offset == 0) {
            return false;
        }
        RectF bounds = getTranslatedBounds();

        // オーバースクロールできる余裕があるかまず調べる。あるようなら true を返す。
        boolean overscroll = offset > 0
                ? adapter.getView().getTranslationY() > bounds.top
                : adapter.getView().getTranslationY() < bounds.bottom;
        if (overscroll) {
            return true;
        }

        // targetView でスクロールできる余裕を問い合わせる。
        return adapter.getView().canScrollVertically(offset);
    }

    /**
     * Maps x, y through the inverse of the view's transform matrix to the untransformed point; the
     * result lives in the shared pointBuffer.
     */
    private float[] toLocalPoint(float x, float y) {
        pointBuffer[0] = x;
        pointBuffer[1] = y;
        targetView.getMatrix().invert(inverseMatrix);
        inverseMatrix.mapPoints(pointBuffer);
        return pointBuffer;
    }

    /**
     * Returns the range translation may take while the scaled view still covers its layout box.
     * Example: a view laid out at 0..100 at scale 2, pivot 50 and no translation maps to -50..150,
     * giving a range of -50..50. At scale 1 the range collapses to a single value.
     */
    private RectF getTranslatedBounds() {
        View targetView = adapter.getView();
        RectF mapped = getMappedBounds();
        float transX = targetView.getTranslationX();
        float transY = targetView.getTranslationY();
        // getMappedBounds filled this same mappedRect, which works because all four arguments are
        // evaluated before set overwrites it.
        mappedRect.set(
                transX - mapped.right + targetView.getRight(),
                transY - mapped.bottom + targetView.getBottom(),
                transX - mapped.left,
                transY - mapped.top);
        return mappedRect;
    }

    /**
     * The layout rectangle passed through the view's transform matrix, i.e. where the scaled and
     * translated view lands.
     */
    private RectF getMappedBounds() {
        View targetView = adapter.getView();
        mappedRect.set(targetView.getLeft(), targetView.getTop(), targetView.getRight(), targetView.getBottom());
        targetView.getMatrix().mapRect(mappedRect);
        return mappedRect;
    }

    private float[] clampToBounds() {
        RectF bounds = getTranslatedBounds();
        float tx0 = targetView.getTranslationX();
        float ty0 = targetView.getTranslationY();
        // tx1 is the correction that brings translation back into range: positive when translation
        // is below bounds.left, negative when above bounds.right, 0 inside.
        float tx1 = Math.max(bounds.left - tx0, 0) - Math.max(tx0 - bounds.right, 0);
        float ty1 = Math.max(bounds.top - ty0, 0) - Math.max(ty0 - bounds.bottom, 0);
        float scale = targetView.getScaleX();

        targetView.setTranslationX(tx0 + tx1);
        targetView.setTranslationY(ty0 + ty1);
        // The correction, converted to content units by dividing by scale, is added to the anchor
        // scroll. Example: scale 2, startScroll.x 300 and 40 px past the left bound give scrollTo
        // 320. If the adapter reaches only 310, deltas[0] is (320-310)*2 = 20, reported as the
        // right edge.
        int x1 = startScroll.x + Math.round(tx1 / scale);
        int y1 = startScroll.y + Math.round(ty1 / scale);
        adapter.scrollTo(x1, y1);

        // スクロールしきれなかった分を返す
        pointBuffer[0] = (x1 - adapter.getScrollX()) * scale;
        pointBuffer[1] = (y1 - adapter.getScrollY()) * scale;
        return pointBuffer;
    }

    /**
     * Changing the pivot moves a scaled view, so the center of the mapped bounds is measured
     * before and after and the difference is added to translation; the centers go into locals
     * first because both calls return the same mappedRect.
     */
    private void setPivotKeepingPosition(float pivotX, float pivotY) {
        RectF mapped0 = getMappedBounds();
        float cx0 = mapped0.centerX();
        float cy0 = mapped0.centerY();
        adapter.getView().setPivotX(pivotX);
        adapter.getView().setPivotY(pivotY);
        RectF mapped1 = getMappedBounds();
        float cx1 = mapped1.centerX();
        float cy1 = mapped1.centerY();
        float ox = cx0 - cx1;
        float oy = cy0 - cy1;
        adapter.getView().setTranslationX(adapter.getView().getTranslationX() + ox);
        adapter.getView().setTranslationY(adapter.getView().getTranslationY() + oy);
    }

    public float getDoubleTapScale() {
        return doubleTapScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public float getMinScale() {
        return minScale;
    }

    /**
     * These flags reflect only the latest handleTouch call, since it clears gestureState first;
     * isFlinging, for instance, turns false on the next event even while the fling keeps running.
     */
    boolean isAnimatingZoom() {
        return 0 != (gestureState & STATE_FLAG_ANIMATING);
    }

    boolean isFlinging() {
        return 0 != (gestureState & STATE_FLAG_FLINGING);
    }

    boolean isScaling() {
        return 0 != (gestureState & (STATE_FLAG_ZOOMING | STATE_FLAG_QUICK_SCALING));
    }

    boolean isScrolling() {
        return 0 != (gestureState & STATE_FLAG_PANNING);
    }

    public boolean shouldCancelTouch() {
        return 0 != (gestureState & STATE_FLAG_CANCEL_TOUCH);
    }

    void updateBounds() {
        getTranslatedBounds();
    }

    /**
     * lastEvent must be set before the detectors run because the scale callbacks read its pointer
     * count. The scale detector goes first so onScroll sees isInProgress and onFling sees flags
     * from a pinch that ended on this event. Returns true when any gesture flag was set.
     */
    boolean handleTouch(MotionEvent event) {
        lastEvent = event;
        gestureState = 0;
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // The rewrite happens after both detectors have consumed the down, so only later consumers
        // of this event see the cancel.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (shouldCancelTouch()) {
                // Gesture 操作が認識されて、次から余計なイベントを入れないようにするために出す。
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            listener.onTouchEnd();
        }

        return gestureState != 0;
    }

    /**
     * None of the three setters checks its value; new limits take effect on the next pinch or
     * double tap.
     */
    public void setDoubleTapScale(float doubleTapScale) {
        this.doubleTapScale = doubleTapScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    /**
     * The edge constants name the side in onOverscroll and onFlingOverscroll. onTransformChanged
     * fires after each pan, pinch and fling step, though not during the double-tap animation, and
     * onTouchEnd fires on each ACTION_UP.
     */
    interface OnZoomScrollListener {
        int LEFT = 0;
        int TOP = 1;
        int RIGHT = 2;
        int BOTTOM = 3;
        void onOverscroll(int edge, float ratio, float position);
        void onFlingOverscroll(int edge, float velocity);
        void onTransformChanged();
        void onTouchEnd();
    }
}
