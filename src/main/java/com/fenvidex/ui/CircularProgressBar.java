/*
 * Draws a custom view: a light grey full ring, a blue arc over it that grows with progress, and
 * two centred lines of text. Each setter stores its value and calls invalidate, so onDraw repaints
 * with the new state. Every size is derived from the smaller side of the view, so the drawing
 * scales with the layout and stays round in a non-square view.
 */
package com.fenvidex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring filled to the progress (0..100), with a title and a subtitle in its middle. */
public class CircularProgressBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress = 0;
    private String title = "";
    private String subTitle = "";

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
    }

    public void setProgress(int progress) {
        // Clamps the value to 0..100, so 130 becomes 100 and -5 becomes 0. The arc therefore never
        // sweeps past one full turn or backwards.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        // The radius leaves room for half the stroke inside the bounds. For a 240 px square,
        // stroke is 20 and r is (240 - 20) / 2 = 110, so the stroke's outer edge sits at 120, the
        // edge of the view.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = (size - stroke) / 2;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        ringPaint.setColor(0xFF1565C0);
        // Starts at -90 degrees, the top of the ring, and sweeps clockwise. Progress 25 gives 360
        // * 25 / 100 = 90 degrees; dividing by 100f keeps fractions.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, ringPaint);
        textPaint.setTextSize(size / 5);
        canvas.drawText(title, cx, cy, textPaint);
        textPaint.setTextSize(size / 14);
        canvas.drawText(subTitle, cx, cy + size / 7, textPaint);
    }
}
