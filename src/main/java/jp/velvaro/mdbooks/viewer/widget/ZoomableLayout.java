/*
 * Wraps its first child in a ZoomScrollHelper that turns touch input into zoom and scroll of that
 * child, and draws four overscroll glows above the children. Every touch event goes to the helper
 * first. While the helper is flinging, scaling, animating a zoom or scrolling, the event is turned
 * into a cancel before the children see it. The helper reports back through callbacks that pull,
 * release or absorb the edge effects and forward changes to an optional OnZoomScrollListener.
 * Layout pushes the current size into the helper and the edge effects, and each draw pass paints
 * whichever effects are still animating.
 */
package jp.velvaro.mdbooks.viewer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;

public class ZoomableLayout extends FrameLayout
{
    /**
     * Created together with the edge arrays whenever a child is added or inflated. Touch, layout,
     * draw and the scale getters and setters all use it, so they need a child to exist first.
     */
    private ZoomScrollHelper scrollHelper;
    /**
     * Four glows indexed by the side number the helper passes to onOverscroll and
     * onFlingOverscroll; the same index selects the matching matrix in edgeMatrices.
     */
    private EdgeEffect[] edgeEffects;
    private Matrix[] edgeMatrices;

    private View.OnTouchListener onTouchListener;
    private OnZoomScrollListener onZoomScrollListener;

    public ZoomableLayout(Context context) {
        super(context);
    }

    public ZoomableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child)
    {
        super.addView(child);
        // Each add rebuilds the helper and edge effects around child 0, so scale limits set on the
        // previous helper are not carried over.
        initZoomHelper();
    }

    @Override
    public void dispatchDraw(Canvas canvas)
    {
        // Children are drawn first so the glows appear on top of the content.
        super.dispatchDraw(canvas);

        drawEdgeEffect(canvas, 0);
        drawEdgeEffect(canvas, 1);
        drawEdgeEffect(canvas, 2);
        drawEdgeEffect(canvas, 3);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // The helper sees every event before any change to its action, so it can detect gestures
        // from the unaltered stream.
        scrollHelper.handleTouch(ev);

        if (
            scrollHelper.isFlinging() ||
            scrollHelper.isScaling() ||
            scrollHelper.isAnimatingZoom() ||
            scrollHelper.isScrolling()
        ) {
            // Children receive ACTION_CANCEL instead, so a press that turned into a zoom or scroll
            // does not finish as a click on the content.
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }

        // Redraw after every event so transform and glow changes show up.
        postInvalidate();

        super.dispatchTouchEvent(ev);
        // The listener stored by setOnTouchListener runs after the children, with the event as
        // possibly changed to cancel.
        if (onTouchListener != null) {
            onTouchListener.onTouch(this, ev);
        }

        // Returning true keeps this layout the target for the rest of the gesture even when no
        // child consumed the down event.
        return true;
    }

    public float getDoubleTapToScale() {
        return scrollHelper.getDoubleTapScale();
    }

    public float getMaxScale() {
        return scrollHelper.getMaxScale();
    }

    public float getMinScale() {
        return scrollHelper.getMinScale();
    }

    public View.OnTouchListener getOnTouchListener() {
        return onTouchListener;
    }

    public OnZoomScrollListener getOnZoomScrollListener() {
        return onZoomScrollListener;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        initZoomHelper();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Bounds are refreshed after the children are laid out, so the helper sees their new
        // sizes.
        scrollHelper.updateBounds();

        // Effects 0 and 2 get width and height swapped because their canvases are rotated a
        // quarter turn when drawn.
        edgeEffects[0].setSize(getHeight(), getWidth());
        edgeEffects[1].setSize(getWidth(), getHeight());
        edgeEffects[2].setSize(getHeight(), getWidth());
        edgeEffects[3].setSize(getWidth(), getHeight());

        final int cx = getWidth() / 2;
        final int cy = getHeight() / 2;

        // Matrices 0 and 2 rotate a quarter turn, 0 also adds a vertical flip applied before its
        // rotation, 3 flips vertically about the middle row, and 1 stays the identity.
        edgeMatrices[0].setRotate(90f, cx, cx);
        edgeMatrices[2].setRotate(90f, cx, cx);
        edgeMatrices[0].preScale(1f, -1f, 0, cx);
        edgeMatrices[3].setScale(1f, -1f, 0, cy);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setDoubleTapToScale(float scaleFactor) {
        scrollHelper.setDoubleTapScale(scaleFactor);
    }

    public void setMaxScale(float scaleFactor) {
        scrollHelper.setMaxScale(scaleFactor);
    }

    public void setMinScale(float scaleFactor) {
        scrollHelper.setMinScale(scaleFactor);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    public void setOnZoomScrollListener(OnZoomScrollListener onZoomScrollListener) {
        this.onZoomScrollListener = onZoomScrollListener;
    }

    private void drawEdgeEffect(Canvas canvas, final int index)
    {
        final EdgeEffect edge = edgeEffects[index];
        // Finished glows are skipped so idle edges cost no save or matrix change.
        if (edge.isFinished()) {
            return;
        }

        final int restoreCount = canvas.save();
        // setMatrix replaces the canvas transform instead of combining with it; the save and
        // restore around it bring the previous transform back.
        canvas.setMatrix(edgeMatrices[index]);

        // draw returns true while the glow still has frames left, so redraws keep being requested
        // until it fades.
        if (edge.draw(canvas)) {
            postInvalidate();
        }

        canvas.restoreToCount(restoreCount);
    }

    private void initZoomHelper()
    {
        // With no child there is nothing to zoom, and the fields keep their previous values.
        if (getChildCount() == 0) {
            return;
        }

        View contentView = getChildAt(0);

        edgeEffects = new EdgeEffect[] {
            new EdgeEffect(getContext()),
            new EdgeEffect(getContext()),
            new EdgeEffect(getContext()),
            new EdgeEffect(getContext())
        };
        edgeMatrices = new Matrix[] {
            new Matrix(),
            new Matrix(),
            new Matrix(),
            new Matrix()
        };

        scrollHelper = new ZoomScrollHelper(new ViewScrollAdapter(contentView), new ZoomScrollHelper.OnZoomScrollListener()
        {
            @Override
            public void onTransformChanged() {
                if (onZoomScrollListener != null) {
                    onZoomScrollListener.onZoomScroll();
                }
            }

            @Override
            public void onTouchEnd()
            {
                // Each glow still showing is released so it fades out, and its index is reported
                // to the listener.
                for (int i = 0; i < edgeEffects.length; ++i)
                {
                    final EdgeEffect edge = edgeEffects[i];
                    if (!edge.isFinished()) {
                        edge.onRelease();
                        if (onZoomScrollListener != null) {
                            onZoomScrollListener.onEdgeReleased(i);
                        }
                    }
                }

                postInvalidate();
            }

            @Override
            public void onOverscroll(int side, float deltaDistance, float displacement)
            {
                // Only the size of the pull is passed, since the side already says which edge
                // glows; on API 21 and later the displacement also shifts the glow along that
                // edge.
                final float absDeltaDistance = Math.abs(deltaDistance);
                if (Build.VERSION.SDK_INT >= 21) {
                    edgeEffects[side].onPull(absDeltaDistance, displacement);
                }
                else {
                    edgeEffects[side].onPull(absDeltaDistance);
                }

                postInvalidate();
            }

            @Override
            public void onFlingOverscroll(int side, float currentVelocity)
            {
                // onAbsorb takes an int velocity, so the float is rounded, for example 1234.6
                // becomes 1235.
                edgeEffects[side].onAbsorb(Math.round(currentVelocity));
                if (onZoomScrollListener != null) {
                    onZoomScrollListener.onEdgeAbsorbed(side);
                }
                postInvalidate();
            }
        });
    }

    public interface OnZoomScrollListener
    {
        void onZoomScroll();
        void onEdgeReleased(final int side);
        void onEdgeAbsorbed(final int side);
    }
}
