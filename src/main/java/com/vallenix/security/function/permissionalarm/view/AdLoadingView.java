/*
 * Draws a row of three dots from one bitmap, each dot's alpha driven by its own looping animator,
 * with the second and third started later so the fades ripple along the row. Each animator's
 * update listener stores its value in a progress field and invalidates, and onDraw reads the three
 * fields through getDotProgress to paint each dot at that alpha. Measuring fits the row unless the
 * parent fixes an exact size.
 */
package com.vallenix.security.function.permissionalarm.view;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.vallenix.security.R;

import unnamed.DisplayUtils;

/**
 * Shows three copies of one dot bitmap in a row, each fading in and out on its own animator. The
 * animators start as soon as the view is constructed, stop when it is detached and start again when
 * it is attached.
 */
public class AdLoadingView extends View {
    private Paint paint;
    private Bitmap bitmap;
    /**
     * Gap in pixels between neighbouring dots, 12dp converted for the screen; used both in
     * measuring and in placing each dot.
     */
    private int spacing;

    public AdLoadingView(Context context) {
        super(context);
        init();
    }

    public AdLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdLoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The second and third are clones of the first, sharing its 1500 ms duration, linear
     * interpolator and endless reverse repeat, so each dot fades in over 1500 ms and out over 1500
     * ms.
     */
    private ValueAnimator firstAnimator;
    private ValueAnimator secondAnimator;
    private ValueAnimator thirdAnimator;

    /**
     * Latest value of each animator, from 0 to 1, read by onDraw; they start at 0, so a dot stays
     * invisible until its animator first updates.
     */
    private float firstProgress;
    private float secondProgress;
    private float thirdProgress;

    private void init() {
        bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_blue_point);
        spacing = DisplayUtils.dpToPx(12.0f, this.getContext());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        firstAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        firstAnimator.setDuration(1500L);
        firstAnimator.setInterpolator(new LinearInterpolator());
        firstAnimator.setRepeatMode(ValueAnimator.REVERSE);
        firstAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // Cloned before any update listener is added, since a ValueAnimator clone copies its
        // listeners; each animator thus ends up with only the listener attached to it below.
        secondAnimator = firstAnimator.clone();
        thirdAnimator = firstAnimator.clone();
        firstAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                firstProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        secondAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                secondProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        thirdAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                thirdProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        firstAnimator.start();
        // Delays are set before the clones start so they take effect: 1500 / 4 = 375 ms and 1500 /
        // 2 = 750 ms, offsetting the dots by a quarter and a half of one fade.
        secondAnimator.setStartDelay(firstAnimator.getDuration() / 4);
        thirdAnimator.setStartDelay(firstAnimator.getDuration() / 2);
        secondAnimator.start();
        thirdAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The three animators are started and cancelled together, so the first one's state stands
        // for all. On the first attach they already run from init; after a detach they restart
        // with their start delays.
        if (!firstAnimator.isStarted()) {
            firstAnimator.start();
            secondAnimator.start();
            thirdAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the per-frame invalidate calls while off screen; the progress fields keep their
        // last values.
        firstAnimator.cancel();
        secondAnimator.cancel();
        thirdAnimator.cancel();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int widthMeasureSpec) {
        int result;
        // Natural width is three dots, two gaps and horizontal padding: a 20 px bitmap with 36 px
        // spacing and no padding gives 60 + 72 = 132 px. Only EXACTLY overrides it; AT_MOST keeps
        // it even above the limit.
        int defaultValue = bitmap.getWidth() * 3 + 2 * spacing + getPaddingLeft() + getPaddingRight();
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        if (specMode == MeasureSpec.AT_MOST) {
            result = defaultValue;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = defaultValue;
        }
        return result;
    }

    private int measureHeight(int heightMeasureSpec) {
        int result;
        int defaultValue = bitmap.getHeight() + getPaddingTop() + getPaddingBottom();
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);
        if (specMode == MeasureSpec.AT_MOST) {
            result = defaultValue;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = defaultValue;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int drawLeft = getPaddingLeft();
        int drawTop = getPaddingTop();
        for (int i = 0; i < 3; i++) {
            float progress = getDotProgress(i);
            // Maps progress to paint alpha; for example, 0.5 gives 127 and 1.0 gives 255.
            int alpha = (int) (progress * 255);
            paint.setAlpha(alpha);
            // Each dot starts one bitmap width plus spacing further right, so with those numbers
            // the third starts 112 px past the left padding; any space beyond the row stays empty.
            canvas.drawBitmap(bitmap, drawLeft + i * bitmap.getWidth() + i * spacing, drawTop, paint);
        }
    }

    private float getDotProgress(int index) {

        // Indices other than 0, 1 or 2 give 1.0, fully opaque; onDraw passes only those three.
        float progress = 1.0f;
        if (index == 0) {
            progress = firstProgress;
        } else if (index == 1) {
            progress = secondProgress;
        } else if (index == 2) {
            progress = thirdProgress;
        }
        return progress;
    }
}
