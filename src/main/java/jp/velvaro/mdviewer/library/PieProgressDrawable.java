/*
 * Draws a download state over a cover, chosen by getLevel on each draw. Above 360 nothing is
 * drawn. Below 0 only the veil is drawn. From 0 to 360 the veil, a centered ring and a pie of that
 * many degrees are drawn. A level change only triggers a redraw. setAlpha and setColorFilter reach
 * the ring and pie but not the veil.
 */
package jp.velvaro.mdviewer.library;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Download state over a cover, by level: -1 not downloaded (veiled), 0 to 360 downloading (veil,
 * ring and a pie of that many degrees), 361 downloaded (nothing drawn).
 */
public class PieProgressDrawable extends Drawable {
    private final Paint veilPaint = new Paint();
    /**
     * Antialiasing smooths the curved ring and pie edges. The rectangular veil does not need it.
     */
    private final Paint piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieProgressDrawable() {
        veilPaint.setColor(0x99000000);
        piePaint.setColor(Color.WHITE);
        ringPaint.setColor(Color.WHITE);
        // STROKE draws only the ring's outline, with width set by setBorderWidth. Until that call
        // the width is 0, a hairline.
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBorderWidth(float width) {
        ringPaint.setStrokeWidth(width);
        invalidateSelf();
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        int level = getLevel();
        // The order matters: only the downloaded state skips the veil, and only a negative level
        // stops after it.
        if (level > 360) return;
        canvas.drawRect(getBounds(), veilPaint);
        if (level < 0) return;
        float border = ringPaint.getStrokeWidth();
        // A quarter of the shorter side. For 200 by 300 bounds the radius is 50, giving a ring 100
        // wide around the center.
        float radius = Math.min(getBounds().width(), getBounds().height()) / 4f;
        oval.set(getBounds().exactCenterX() - radius, getBounds().exactCenterY() - radius,
                getBounds().exactCenterX() + radius, getBounds().exactCenterY() + radius);
        canvas.drawOval(oval, ringPaint);
        // The stroke is centered on the oval, so it reaches half a border inward. Insetting by 1.5
        // borders leaves a gap one border wide. With border 4 the pie radius becomes 44.
        oval.inset(border * 1.5f, border * 1.5f);
        // The sweep starts at -90, the top, and runs clockwise by level degrees. useCenter fills a
        // wedge, so 90 fills the top-right quarter.
        canvas.drawArc(oval, -90, level, true, piePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        piePaint.setAlpha(alpha);
        ringPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        piePaint.setColorFilter(colorFilter);
        ringPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the veil is partly see-through and most of the bounds stay undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
