/*
 * Draws a faint full ring and, while scanning, a bright 60-degree arc that goes round it once
 * every 1.2 seconds. The view redraws itself each animation frame until stopScanning clears the
 * flag.
 */
package com.vallenix.security.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc that sweeps round while scanning.
 */
public class DeepScanningView extends View {
    private static final long TURN_MILLIS = 1200;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean scanning;
    private long startTime;

    public DeepScanningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is six density-independent pixels: 6 px at density 1 and 18 px at density 3.
        float stroke = 6 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(0x66ffffff);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(0xffffffff);
    }

    public void startScanning() {
        scanning = true;
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void stopScanning() {
        scanning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by the whole stroke width, so the half of the stroke drawn outside the
        // oval stays inside the view.
        float inset = ringPaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, ringPaint);
        if (scanning) {
            // The elapsed time, taken modulo one turn, is scaled to degrees. For example, 300 ms
            // in gives 300 * 360 / 1200 = 90, and 1500 ms in gives the same.
            float angle = (SystemClock.uptimeMillis() - startTime) % TURN_MILLIS * 360f / TURN_MILLIS;
            // The -90 shift puts the arc's start at the top at time zero; it then sweeps 60
            // degrees clockwise.
            canvas.drawArc(bounds, angle - 90, 60, false, arcPaint);
            // The next frame is requested only while scanning, so the loop ends on the first draw
            // after stopScanning.
            postInvalidateOnAnimation();
        }
    }
}
