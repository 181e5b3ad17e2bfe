package com.tallelor.itemtracker.utility;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A translucent wash of one colour, added to a view's overlay while its form is busy. It fills the
 * whole canvas it is drawn on, so it needs no bounds: an overlay clips it to its view.
 */
public class ViewFadeDrawable extends Drawable {

    /**
     * Alpha 0x99 (60 %) is applied over the colour's own alpha.
     */
    private static final int FADE_ALPHA = 0x99;

    private final Paint paint = new Paint();

    public ViewFadeDrawable(int color) {
        paint.setColor(color);
        paint.setAlpha(paint.getAlpha() * FADE_ALPHA / 0xFF);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPaint(paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
