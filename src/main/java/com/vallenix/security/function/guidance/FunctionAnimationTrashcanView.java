/*
 * Draws a trash can whose body and lid are tinted by a larger diagonal gradient bitmap that can
 * slide across them, and animates the lid and the gradient. openLid runs a chain: rotateAnimator
 * moves the lid angle from 45 to 0 degrees, then shakeLid plays a rotation sequence on the whole
 * view, and when that ends startShift animates progress from 0 to 1. onDraw reads the shared
 * fields rotation, progress and gradientBitmap, and draws nothing until ensureBitmap has created
 * the bitmap from onLayout or startShift. resetRotation and resetProgress cancel the running
 * animators so their listeners stop writing state.
 */
package com.vallenix.security.function.guidance;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;

import com.vallenix.security.R;

import unnamed.AnimHelper;
import unnamed.AnimationEndAdapter;
import unnamed.DisplayUtils;

/**
 * 垃圾桶
 */
public class FunctionAnimationTrashcanView extends View {

    /**
     * Lid angle in degrees, applied in onDraw about the lid's bottom-right corner. At 45 the lid's
     * left end is lifted, because canvas rotation is clockwise; at 0 the lid lies flat on the
     * body.
     */
    private float rotation = 0.0f;
    private Drawable bucketHead; // 桶盖
    private Drawable bucketBody; // 桶身
    private Drawable bucketBodyLine; // 桶身横线
    /**
     * Slide position of the gradient from 0 to 1. At 0 the bitmap's bottom-right corner meets the
     * view's bottom-right corner, and at 1 its top-left corner meets the view's origin.
     */
    private float progress = 0.0f;

    private ValueAnimator rotateAnimator;

    public FunctionAnimationTrashcanView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        bucketHead = getResources().getDrawable(R.drawable.img_guidance_app_blue_bucket_head);
        bucketBody = getResources().getDrawable(R.drawable.img_guidance_app_blue_bucket_body);
        bucketBodyLine = getResources().getDrawable(R.drawable.img_guidance_app_blue_bucket_body_line);
        // onMeasure and onDraw take every size from getBounds(), so the bounds must be set to the
        // intrinsic sizes before the first measure.
        bucketHead.setBounds(0, 0, bucketHead.getIntrinsicWidth(), bucketHead.getIntrinsicHeight());
        bucketBody.setBounds(0, 0, bucketBody.getIntrinsicWidth(), bucketBody.getIntrinsicHeight());
        bucketBodyLine.setBounds(0, 0, bucketBodyLine.getIntrinsicWidth(), bucketBodyLine.getIntrinsicHeight());
    }

    /**
     * Created by ensureBitmap at 2.5 times the view size, which leaves the room the gradient needs
     * to slide.
     */
    private Bitmap gradientBitmap = null;
    private Paint paint = new Paint();
    /**
     * With SRC_ATOP the gradient paints only where the layer already has body or lid pixels, and
     * it keeps their alpha, so only the can's shape is colored.
     */
    private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

    @Override
    protected void onDraw(Canvas canvas) {
        if (gradientBitmap == null) {
            return;
        }

        // reset() clears the xfermode left on the paint by the previous frame. Without it,
        // saveLayer would composite the whole layer back using SRC_ATOP.
        paint.reset();
        // The offscreen layer holds only the body and lid, so SRC_ATOP blends against them and not
        // against what the parent drew behind this view.
        canvas.saveLayer(0, 0, getWidth(), getHeight(), paint, Canvas.ALL_SAVE_FLAG);

        canvas.save();
        // The body is centered horizontally and sits on the bottom edge of the view.
        canvas.translate(getWidth() / 2 - bucketBody.getBounds().width() / 2, getHeight()
                - bucketBody.getBounds().height());
        bucketBody.draw(canvas);
        canvas.restore();

        canvas.save();
        // The origin moves to the pivot, which is the lid's right end, 1dp above the body top.
        // After the rotation the origin moves back by the full lid size, so the lid's bottom-right
        // corner stays on the pivot.
        canvas.translate(getWidth() / 2 + bucketHead.getBounds().width() / 2, getHeight()
                - bucketBody.getBounds().height() - DisplayUtils.dpToPx(1.0f, getContext()));
        canvas.rotate(rotation);
        canvas.translate(-bucketHead.getBounds().width(), -bucketHead.getBounds().height());
        bucketHead.draw(canvas);
        canvas.restore();

        // With a 100x80 view the bitmap is 250x200, so deltaX is 150 and deltaY is 120.
        int deltaX = gradientBitmap.getWidth() - getWidth();
        int deltaY = gradientBitmap.getHeight() - getHeight();

        paint.setXfermode(xfermode);
        // Continuing the 100x80 example with progress 0.5, the bitmap is drawn at (-75, -60). At
        // progress 0 it is drawn at (-150, -120), and at progress 1 it is drawn at (0, 0).
        canvas.drawBitmap(gradientBitmap, deltaX * progress - deltaX, deltaY * progress - deltaY, paint);

        // This restore composites the tinted layer onto the canvas.
        canvas.restore();

        // The body line is drawn after the layer is restored, so the gradient does not tint it. It
        // is centered and placed 15dp below the body top.
        canvas.save();
        canvas.translate(getWidth() / 2 - bucketBodyLine.getBounds().width() / 2, getHeight()
                - bucketBody.getBounds().height() + DisplayUtils.dpToPx(15.0f, getContext()));
        bucketBodyLine.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect headRect = bucketHead.getBounds();
        Rect bodyRect = bucketBody.getBounds();
        // The extra height gives the lid room above the body while it is rotated. For example, a
        // 70x14 lid gives (84 / 1.4) + 1 = 61px. The measure specs are not consulted.
        int extra = (int) ((headRect.width() + headRect.height()) / 1.4f) + 1;
        setMeasuredDimension(Math.max(headRect.width(), bodyRect.width()), bodyRect.height() + extra);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout is the first point where getWidth and getHeight are known. ensureBitmap also
        // rebuilds the bitmap if the size has changed.
        ensureBitmap();
    }

    public void openLid(int duration) {
        // Cancelling here also detaches the previous end listener, so an older run cannot trigger
        // a second shake.
        resetRotation();
        rotation = 45.0f;
        rotateAnimator = ValueAnimator.ofFloat(45.0f, 0.0f);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                rotation = (Float) animator.getAnimatedValue();
                invalidate();
            }
        });
        rotateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // When the lid reaches 0 the chain continues: the shake runs next, then the
                // gradient slide.
                shakeLid();
            }
        });
        rotateAnimator.setDuration(duration);
        rotateAnimator.start();
    }

    public void animateLidDown() {
        resetRotation();
        // Unlike openLid, this run chains nothing when it ends. The angle stays at 0 during the
        // 300ms delay, and the overshoot interpolator carries it past 45 before it settles at 45.
        rotateAnimator = ValueAnimator.ofFloat(0.0f, 45.0f);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                rotation = (Float) animator.getAnimatedValue();
                invalidate();
            }
        });
        rotateAnimator.setStartDelay(300);
        rotateAnimator.setInterpolator(new OvershootInterpolator());
        rotateAnimator.setDuration(1500);
        rotateAnimator.start();
    }

    private void shakeLid() {
        // Four 100ms rotations alternate in direction with the amounts 5, -7, 4 and -2. These
        // rotate the whole view through View animation and leave the rotation field unchanged.
        RotateAnimation rotate1 = AnimHelper.createRotateAnimation(0, 5, 0.5f, 1f, 100);
        RotateAnimation rotate2 = AnimHelper.createRotateAnimation(0, -7, 0.5f, 1f, 100);
        RotateAnimation rotate3 = AnimHelper.createRotateAnimation(0, 4, 0.5f, 1f, 100);
        RotateAnimation rotate4 = AnimHelper.createRotateAnimation(0, -2, 0.5f, 1f, 100);

        AnimationSet animSet = new AnimationSet(false);
        // Only the first rotation is offset, which delays the start of the shake by 300ms.
        rotate1.setStartOffset(300);
        AnimHelper.addAnimations(animSet, true, rotate1, rotate2, rotate3, rotate4);
        startAnimation(animSet);
        // A View animation starts on the next draw, so this listener still gets the end callback
        // even though it is attached after startAnimation.
        animSet.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation anim) {
                startShift();
            }
        });
    }

    private ValueAnimator shiftAnimator;

    private void startShift() {
        // The bitmap is ensured before the first slide frame is drawn. resetProgress then cancels
        // any earlier slide and sets progress to 0.
        ensureBitmap();
        resetProgress();

        shiftAnimator = ValueAnimator.ofFloat(0, 1);
        shiftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                progress = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });

        shiftAnimator.setDuration(700);
        shiftAnimator.setStartDelay(300);
        shiftAnimator.start();

        // This draws the starting position, progress 0, during the 300ms delay.
        invalidate();
    }

    /**
     * 确保bitmap被创建
     */
    private void ensureBitmap() {
        int bitmapWidth = (int) (getWidth() * 2.5f);
        int bitmapHeight = (int) (getHeight() * 2.5f);
        // A bitmap whose size no longer matches the view is recycled before it is replaced.
        if (gradientBitmap != null && // null意味着需要创建bitmap
                (bitmapWidth != gradientBitmap.getWidth() || // 尺寸变化了也需要重新创建
                        bitmapHeight != gradientBitmap.getHeight())) {
            // 先回收原bitmap(如果已经存在的话)
            gradientBitmap.recycle();
            gradientBitmap = null;
        }
        if (gradientBitmap == null) {
            gradientBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            drawGradient();
        }
    }

    private void drawGradient() {
        Canvas canvas = new Canvas(gradientBitmap);
        // The gradient runs diagonally from top-left to bottom-right through four colors and
        // covers the whole bitmap.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff33db7a,
                0xff47ffc9, 0xff29a7ff, 0xff50d4ff});
        g.setBounds(0, 0, gradientBitmap.getWidth(), gradientBitmap.getHeight());
        g.draw(canvas);
    }

    public void resetRotation() {
        if (rotateAnimator != null) {
            // The listeners are removed before cancel() because cancel() calls onAnimationEnd. In
            // openLid's chain that call would start shakeLid.
            rotateAnimator.removeAllUpdateListeners();
            rotateAnimator.removeAllListeners();
            rotateAnimator.cancel();
        }
        rotation = 0.0f;
        invalidate();
    }

    public void resetProgress() {
        if (shiftAnimator != null) {
            // The update listener is removed so a cancelled slide cannot write progress again.
            shiftAnimator.removeAllUpdateListeners();
            shiftAnimator.removeAllListeners();
            shiftAnimator.cancel();
        }
        progress = 0.0f;
        invalidate();
    }

}
