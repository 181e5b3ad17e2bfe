package com.tallelor.itemtracker.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws line segments, four floats (x0, y0, x1, y1) each, in one colour.
 */
public class DrawView extends View {

    /**
     * Stroke width in dp.
     */
    private static final float STROKE_WIDTH = 3f;

    private final float[] segments;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DrawView(Context context, float[] segments, int color) {
        super(context);
        this.segments = segments;
        paint.setColor(color);
        paint.setStrokeWidth(STROKE_WIDTH * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLines(segments, paint);
    }
}
