/*
 * Draws one arc that sweeps around a ring as a timed scan, driven by redraws instead of an
 * animator. startScan records a start time and the cycle settings. Each onDraw works out how far
 * the current cycle has run from AnimationUtils.currentAnimationTimeMillis, then calls invalidate
 * to ask for the next frame. When a cycle ends, the view either schedules the next cycle after
 * repeatDelay and lowers repeatCount, or stops by setting startTime to 0.
 */
package com.vallenix.security.function.guidance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import unnamed.AnimHelper;
import unnamed.DisplayUtils;

/**
 * WiFi扫描动态圆环
 */
public class FunctionAnimationWifiScanRingView extends View {

    /**
     * Field initializers run after super() returns, so getContext() is already available here.
     */
    private int strokeWidth = DisplayUtils.dpToPx(2.0f, getContext()); // 画笔宽度，单位像素
    private long startTime = 0; // 动画启动时间
    private long duration = 100; // 动画周期时长

    private int repeatCount = 0; // 动画重复次数
    private int repeatDelay = 0; // 动画重复间隔时间

    // 圆环起始角度
    private static final int startAngle = -90;

    public FunctionAnimationWifiScanRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xff88c4fe);
        paint.setStyle(Paint.Style.STROKE);
    }

    private RectF arcBounds = new RectF(); // 圆环所在矩形
    private Paint paint = new Paint(); // 画笔

    @Override
    protected void onDraw(Canvas canvas) {
        // A startTime of 0 means no scan is running. Before startScan, or after the last cycle,
        // nothing is drawn and no further frames are requested.
        if (startTime <= 0 || duration <= 0) {
            return;
        }

        // 计算当前时间所处周期中百分比
        float percent;
        long currentTime = AnimationUtils.currentAnimationTimeMillis();
        // During the delay before a cycle, the view keeps invalidating so it can poll the clock on
        // each frame.
        if (currentTime < startTime) { // 还未到启动时间
            invalidate(); // 触发下一次刷新
            return;
        } else { // 已到启动时间
            // For example, with a duration of 1000ms, 250ms after startTime the percent is 0.25.
            percent = (float) (currentTime - startTime) / duration;
            if (percent >= 1) { // 跨入下一周期
                if (repeatCount > 0) { // 还没有重复满
                    --repeatCount; // 将剩余重复次数-1
                    // 设置下一开始时间为当前时间加重复间隔
                    startTime = AnimationUtils.currentAnimationTimeMillis() + repeatDelay;
                    invalidate(); // 触发下一次开始刷新
                } else { // 重复满了
                    // 将启动时间置为0
                    startTime = 0;
                }
                // Percent is set to 0, so the check below skips drawing on the frame where a cycle
                // ends.
                percent = 0; // 圆环置为初态
            } else {
                invalidate(); // 触发下一次刷新
            }
        }

        if (percent == 0 || percent == 1) { // 初始为空或者结束为空状态
            return; // 不画
        }

        // The leading edge is mapped over the window 0 to 0.8 and the trailing edge over 0.4 to 1.
        // So the leading edge starts moving first and the trailing edge catches up last.
        float startPercent = 0.4f;
        float endPercent = 0.8f;

        // 重新计算画圆参数
        // 1. 首先计算出现在模拟扫描的百分比进度
        float percentSoFar = AnimHelper.mapProgress(percent, 0, endPercent);
        float percentEnd = AnimHelper.mapProgress(percent, startPercent, 1f);
        // drawArc measures angles clockwise from 3 o'clock, so the -90 offset makes 0 point to 12
        // o'clock. The sweep is the gap between the two edges times 360.
        canvas.drawArc(arcBounds, 360 * percentEnd + startAngle, (percentSoFar - percentEnd) * 360, false, paint); // 第四个布尔参数代表是否封闭扇形；true = 是 false = 不封闭
    }

    public void startScan(int duration, int repeatDelay, int repeatCount) {
        this.repeatDelay = repeatDelay;
        // The first cycle also waits repeatDelay. repeatCount counts extra cycles, so a
        // repeatCount of 2 gives three sweeps.
        startTime = AnimationUtils.currentAnimationTimeMillis() + repeatDelay;
        this.duration = duration;
        this.repeatCount = repeatCount;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The rectangle is inset by half the stroke width so the stroke is not clipped at the
        // view's edges.
        arcBounds.set(strokeWidth / 2, strokeWidth / 2, w - strokeWidth / 2, h - strokeWidth / 2);
    }
}
