/*
 * Custom view whose drawn arc depends only on the angle field and on the paint and bounds set in
 * setDimensions; every setter invalidates so onDraw repaints.
 */
package com.calbeza.eurotaxi.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws an arc of a circle from the top, clockwise, over the current angle (0 to 360 degrees).
 * setDimensions gives the circle's size and stroke width in pixels.
 */
public class Circle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Starts at 360, a full ring, until setAngle changes it.
     */
    private float angle = 360;

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    public void setDimensions(int size, int strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
        // Insets the oval by half the stroke so the stroke's outer edge meets the view's edges;
        // size 100 and stroke 10 give bounds 5 to 95.
        bounds.set(strokeWidth / 2f, strokeWidth / 2f, size - strokeWidth / 2f, size - strokeWidth / 2f);
        invalidate();
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(bounds, -90, angle, false, paint);
    }
}
