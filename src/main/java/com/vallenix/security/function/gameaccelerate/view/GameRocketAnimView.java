/*
 * Plays a one-shot game-boost animation. A blue circle grows from the bottom centre to fill the
 * view, a circle and rocket fade and rise in, and white dots stream into the icon while the rocket
 * shakes. The rocket then flies off the top while a free-memory percentage counts up above a
 * label. Each stage is chained through animator listeners: onLayout starts radiusAnimator, then
 * scaleAnimator, then the spawn handler and pulseAnimator, then fallAnimator, then the text phase,
 * and finally the listener callback. Animator callbacks only set shared fields and invalidate, and
 * onDraw paints the layers from those fields. Setting the view to GONE resets the flags so the
 * next layout replays the sequence.
 */
package com.vallenix.security.function.gameaccelerate.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.LinearInterpolator;

import com.vallenix.security.R;
import com.vallenix.security.application.SecurityApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import unnamed.MemoryHelper;
import unnamed.GameAccelerateListener;
import unnamed.MemoryInfo;
import unnamed.DisplayUtils;

@SuppressWarnings("deprecation")
public class GameRocketAnimView extends View {

    /**
     * Percent text size: 50sp converted to pixels once, when the class loads, with the application
     * context; the label below it uses a third of this.
     */
    public static final int TEXT_SIZE = DisplayUtils.spToPx(50,SecurityApplication.getAppContext());

    /**
     * Centre of the reveal circle: horizontal middle of the view, vertical position at its bottom
     * edge.
     */
    private int centerX, centerY;
    /**
     * Middle of the view, where the circle, rocket and text are all centred.
     */
    private int iconCenterX, iconCenterY;
    private Paint paint;
    private Bitmap circleBitmap;  // the circle
    private Bitmap iconBitmap;  // the icon
    private Bitmap pointBitmap;  // the point
    private Bitmap fireTailBitmap;  // the fire tail
    private Bitmap bigFireTailBitmap;  // the big fire tail
    private Bitmap rocketBitmap;  // the rocket
    private Bitmap bigRocketBitmap;  // the rocket with big tail

    /**
     * Top-left corners that centre rocketBitmap and circleBitmap on the icon centre; set in
     * onLayout.
     */
    private int rocketLeft, rocketTop;
    private int circleLeft, circleTop;

    /**
     * Extra upward shift while the rocket flies away; 0 until fallAnimator runs, and set back to 0
     * by reset.
     */
    private int rocketOffsetY;

    /**
     * Reused each frame for the reveal clip so no Path is allocated per draw.
     */
    private Path clipPath;


    private AnimatorSet pulseAnimator;
    private ValueAnimator alphaAnimator;
    private ValueAnimator fallAnimator;
    private ValueAnimator radiusAnimator;
    private ValueAnimator percentAnimator;
    private ValueAnimator scaleAnimator;

    private List<FloatingPoint> points;
    private int textColor;

    /**
     * Current reveal radius, animated from 0 up to the distance from the bottom centre to a top
     * corner.
     */
    private int clipRadius;

    /**
     * Flags that gate each layer in onDraw; the animator listeners turn them on in stage order and
     * reset turns them off.
     */
    private boolean clipActive, circleVisible, rocketVisible, pointsVisible;
    private boolean rocketFinished, started, textVisible;

    /**
     * Both come from scaleAnimator: scale runs 0.5 to 1, alpha 0 to 1; circleAlpha also drives the
     * rocket's rise in drawRocket.
     */
    private float circleScale, circleAlpha;

    private SpawnHandler spawnHandler;

    private MemoryInfo memInfo;

    private boolean fadingIn;
    private int textAlpha;
    /**
     * percent is the target value; displayPercent is the counted-up value currently drawn.
     */
    private int percent;
    private int displayPercent;
    private String prefix, suffix;
    private String boostingText;
    private Rect textBounds;
    /**
     * Shake offsets in pixels, oscillating around 0 during the pulse stage.
     */
    private int offsetX, offsetY;
    /**
     * Chooses the normal or big fire tail in drawRocket and gates the label in drawText.
     */
    private float tailFraction;
    private int backgroundColor;
    private GameAccelerateListener listener;

    public GameRocketAnimView(Context context) {
        super(context);
        init();
    }

    public GameRocketAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GameRocketAnimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GameRocketAnimView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    public void setListener(GameAccelerateListener listener) {
        this.listener = listener;
    }

    private void init() {
        // Starts hidden; show() makes the view visible, and the layout that follows starts the
        // sequence from onLayout.
        this.setVisibility(View.GONE);
        started = false;
        textBounds = new Rect();
        Resources res = getResources();
        circleBitmap = BitmapFactory.decodeResource(res, R.drawable.bkg_circle_blue);
        iconBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_game_anim);
        fireTailBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_fire_tail_normal);
        bigFireTailBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_fire_tail_big);
        pointBitmap = BitmapFactory.decodeResource(res, R.drawable.icon_white_point);

        // Tail top sits at two thirds of the icon height minus 5dp, with integer division first:
        // an icon 120 px tall at density 3 gives 120/3*2 - 15 = 65.
        int fireOffset = iconBitmap.getHeight() / 3 * 2 - DisplayUtils.dpToPx(5, getContext());
        int height = fireOffset + fireTailBitmap.getHeight();
        // Icon and tail are composited once here, so drawRocket draws a single bitmap per frame.
        rocketBitmap = Bitmap.createBitmap(iconBitmap.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rocketBitmap);
        canvas.drawBitmap(iconBitmap, 0, 0, null);
        canvas.drawBitmap(fireTailBitmap, rocketBitmap.getWidth() / 2 - fireTailBitmap.getWidth() / 2, fireOffset, null);

        bigRocketBitmap = Bitmap.createBitmap(iconBitmap.getWidth(), height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bigRocketBitmap);
        canvas.drawBitmap(iconBitmap, 0, 0, null);
        // The big tail is placed at the same offset in a bitmap of the same size, so only the part
        // within that height shows.
        canvas.drawBitmap(bigFireTailBitmap, rocketBitmap.getWidth() / 2 - bigFireTailBitmap.getWidth() / 2, fireOffset, null);

        backgroundColor = Color.parseColor("#208aed");

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointsVisible = false;
        textVisible = false;
        rocketVisible = false;
        circleVisible = false;
        clipActive = false;

        clipPath = new Path();

        textColor = res.getColor(R.color.white);

        points = new ArrayList<FloatingPoint>();
        spawnHandler = new SpawnHandler();

        memInfo = MemoryHelper.getMemoryInfo();
        // Target percentage is fixed here and recomputed in reset; percentAnimator is built from
        // it below.
        percent = computePercent();
        prefix = "+";
        suffix = "%";
        boostingText = res.getString(R.string.boosting);
        initAnimators();
    }


    private void initAnimators() {
        // Created with no values; onLayout supplies 0 to the radius once the view size is known.
        radiusAnimator = ValueAnimator.ofInt();
        radiusAnimator.setInterpolator(new AccelerateInterpolator(2.0f));
        radiusAnimator.setDuration(500);
        radiusAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Clipping applies only while the reveal grows; after it ends the background fills
                // the whole view.
                clipActive = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                clipActive = false;
                // The next stage starts only when the reveal completes.
                scaleAnimator.start();
            }
        });

        radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                clipRadius = (Integer) anim.getAnimatedValue();
                invalidate();
            }
        });


        scaleAnimator = ValueAnimator.ofFloat(0.5f, 1.f);
        scaleAnimator.setDuration(800);
        scaleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Circle and rocket become visible as the scale-in starts, from scale 0.5 and
                // alpha 0.
                circleVisible = true;
                rocketVisible = true;
            }


            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Dot spawning and the rocket shake both begin once the circle is fully in.
                pointsVisible = true;
                startSpawning();
                startPulse();
            }
        });

        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                circleScale = (Float) anim.getAnimatedValue();
                // Alpha follows the same eased progress as the scale, so both reach full at the
                // same moment.
                circleAlpha = anim.getAnimatedFraction();
                invalidate();
            }
        });

        // CycleInterpolator(8) turns 0..10 into 8 sine swings between -10 and 10 over the 2000 ms.
        ValueAnimator offsetXAnimator = ValueAnimator.ofInt(0, 10);
        offsetXAnimator.setInterpolator(new CycleInterpolator(8.0f));
        offsetXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                offsetX = (Integer) anim.getAnimatedValue();
                // tailFraction is also written here, besides fireTailAnimator.
                tailFraction = anim.getAnimatedFraction();
                invalidate();
            }
        });

        offsetXAnimator.setDuration(2000);

        ValueAnimator offsetYAnimator = ValueAnimator.ofInt(0, 10);
        // 20 cycles in the same 2000 ms gives a faster vertical jitter than the horizontal one.
        offsetYAnimator.setInterpolator(new CycleInterpolator(20.0f));
        offsetYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                offsetY = (Integer) anim.getAnimatedValue();
                invalidate();
            }
        });

        offsetYAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only this animator advances to the fall stage; all three pulse animators last
                // 2000 ms, so the pulse ends here.
                resetAnimation();
            }
        });

        offsetYAnimator.setDuration(2000);

        // Animates the constant 1 only to get a linear 0..1 fraction over 2000 ms for
        // tailFraction. It does not invalidate, so it relies on the shake animators' redraws.
        ValueAnimator fireTailAnimator = ValueAnimator.ofInt(1, 1);
        fireTailAnimator.setDuration(2000);
        fireTailAnimator.setInterpolator(new LinearInterpolator());
        fireTailAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                tailFraction = anim.getAnimatedFraction();
            }
        });

        pulseAnimator = new AnimatorSet();
        pulseAnimator.playTogether(offsetXAnimator, offsetYAnimator, fireTailAnimator);

        // Counts from 0 to the percent read in init; reset replaces the range with a fresh
        // reading.
        percentAnimator = ValueAnimator.ofInt(0, percent);
        percentAnimator.setDuration(800);
        percentAnimator.setInterpolator(new LinearInterpolator());
        percentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                displayPercent = (Integer) anim.getAnimatedValue();
                invalidate();
            }
        });

        percentAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Waits 600 ms after the count finishes before reporting percent to the listener,
                // if one is set.
                SecurityApplication.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onAccelerateFinished(percent);
                    }
                }, 600);

            }

        });


        // The text fades in over 200 ms while the number counts for 800 ms.
        alphaAnimator = ValueAnimator.ofInt(0, 255);
        alphaAnimator.setInterpolator(new LinearInterpolator());
        alphaAnimator.setDuration(200);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                textAlpha = (Integer) anim.getAnimatedValue();
                invalidate();
            }
        });

        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                fadingIn = true;
            }

        });

    }

    private void resetAnimation() {
        pointsVisible = false;
        // Dots are cleared before the fall; spawning stopped after its 800 ms window, well within
        // the 2000 ms pulse.
        points.clear();
        fallAnimator.start();
    }

    private void startSpawning() {
        // Message 1 is the only one SpawnHandler acts on.
        spawnHandler.sendEmptyMessage(1);
    }

    public void show() {
        // A GONE-to-VISIBLE change triggers a new layout, and onLayout starts the reveal.
        this.setVisibility(View.VISIBLE);
    }

    /**
     * start the animation of rocket's pulse
     */
    private void startPulse() {

        pulseAnimator.start();
    }

    /**
     * start the animation text percent
     */
    private void startFinalPhase() {
        // Turns on the percent text and starts counting and fading together.
        textVisible = true;
        fadingIn = true;
        percentAnimator.start();
        alphaAnimator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        centerX = (right - left) / 2;
        // Using bottom places the reveal centre on the bottom edge; for width 1080 and bottom
        // 1920, the centre is (540, 1920).
        centerY = bottom;
        // Distance to a top corner, so the full circle covers the view: sqrt(540² + 1920²) ≈ 1994
        // for the example above.
        int radius = (int) Math.sqrt(centerX * centerX + centerY * centerY);
        radiusAnimator.setIntValues(0, radius);

        iconCenterX = (right - left) / 2;
        iconCenterY = (bottom - top) / 2;
        rocketLeft = iconCenterX - rocketBitmap.getWidth() / 2;
        rocketTop = iconCenterY - rocketBitmap.getHeight() / 2;
        circleLeft = iconCenterX - circleBitmap.getWidth() / 2;
        circleTop = iconCenterY - circleBitmap.getHeight() / 2;

        // Built once here because it needs layout positions. Only the animated fraction is used,
        // and the listener reads the current rocketTop.
        if (fallAnimator == null) {
            fallAnimator = ValueAnimator.ofInt(rocketTop, -bigRocketBitmap.getHeight());
            fallAnimator.setDuration(500);
            fallAnimator.setInterpolator(new LinearInterpolator());
            fallAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator anim) {
                    int fullHeight = rocketTop + bigRocketBitmap.getHeight();
                    // Moves the rocket up by its top plus its height: with rocketTop 800 and
                    // height 300, the offset ends at -1100 and the rocket's top at -300, fully
                    // above the view.
                    rocketOffsetY = -(int) (fullHeight * anim.getAnimatedFraction());
                    invalidate();
                }
            });

            fallAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The text phase begins as the rocket starts leaving, so the count overlaps
                    // the fall.
                    rocketFinished = true;
                    startFinalPhase();
                }


                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                }
            });
        }

        // Prevents later layout passes from restarting the reveal; reset clears the flag so the
        // next show replays it.
        if (!started) {
            started = true;
            radiusAnimator.start();
        }


    }

    private FloatingPoint getNewPoint() {
        FloatingPoint point = null;
        Random random = new Random(System.currentTimeMillis());
        // Circle bitmap bounds at full scale, centred on the icon.
        Rect bounds = new Rect(circleLeft, circleTop, circleLeft + circleBitmap.getWidth(),
                circleTop + circleBitmap.getHeight());
        int offset = DisplayUtils.dpToPx(10, getContext());
        // Spawn area extends 10dp beyond the circle on every side, forming a ring around it.
        Rect spawnBounds = new Rect(bounds.left - offset, bounds.top - offset,
                bounds.right + offset, bounds.bottom + offset);


        // pick a random spot in the ring around the circle
        while (point == null) {
            int x = (int) (random.nextFloat() * spawnBounds.width()) + spawnBounds.left;
            int y = (int) (random.nextFloat() * spawnBounds.height()) + spawnBounds.top;
            // Rejection sampling: candidates inside the circle bounds are discarded and a new spot
            // is drawn. Each dot heads to 10dp above the icon centre over 500 ms.
            if (spawnBounds.contains(x, y) && !bounds.contains(x, y))
                point = new FloatingPoint(this, x, y, iconCenterX, iconCenterY - offset, 500);
        }
        return point;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Call order is the z-order: background first, text on top.
        drawBackground(canvas);
        drawCircle(canvas);
        drawPoints(canvas);
        drawRocket(canvas);
        drawText(canvas);
    }

    private void drawPoints(Canvas canvas) {
        if (pointsVisible) {
            for (FloatingPoint point : points) {
                // The paint is shared, so reset drops settings left over from other layers before
                // setting this dot's alpha.
                paint.reset();
                paint.setAlpha((int) (255 * point.getAlpha()));
                canvas.save();
                canvas.translate(point.getPosition().x, point.getPosition().y);
                canvas.scale(point.getScale(), point.getScale());
                // After the translate and scale, the bitmap is drawn centred on the dot's
                // position.
                canvas.drawBitmap(pointBitmap, -pointBitmap.getWidth() / 2, -pointBitmap.getHeight() / 2, paint);
                canvas.restore();
            }
        }
    }


    private void drawBackground(Canvas canvas) {
        if (clipActive) {
            clipPath.reset();
            clipPath.addCircle(centerX, centerY, clipRadius, Path.Direction.CW);
            // No save/restore wraps this clip, so everything drawn later in the same onDraw is
            // clipped too.
            canvas.clipPath(clipPath);
        }
        canvas.drawColor(backgroundColor);
    }

    private void drawRocket(Canvas canvas) {
        if (rocketVisible) {
            canvas.save();
            canvas.translate(rocketLeft, rocketTop);
            // Rise-in offset: at circleAlpha 0 the rocket top sits at getBottom(), and at 1 it is
            // back at rocketTop. Halfway, with bottom 1920 and rocketTop 800, it is 560 px lower.
            canvas.translate(0, (int) ((getBottom() - rocketTop) * (1.0f - circleAlpha)));
            canvas.translate(offsetX, offsetY);
            canvas.translate(0, rocketOffsetY);
            // tailFraction is written by both the x-offset and fire-tail listeners. At 0.65 or
            // above, the big-tail bitmap replaces the normal one.
            if (tailFraction < 0.65f) {
                canvas.drawBitmap(rocketBitmap, 0, 0, null);
            } else {
                canvas.drawBitmap(bigRocketBitmap, 0, 0, null);
            }

            canvas.restore();
        }
    }

    private int computePercent() {
        if (memInfo == null)
            return 0;

        // The free value is read after update().
        long memTotal = memInfo.getTotalMemory();
        // Total is read before update() and free after it.
        memInfo.update();
        long freeVal = memInfo.getFreeMemory();

        // Shifting by 10 divides by 1024 before the int cast. Total 2097152 and free 524288 become
        // 2048 and 512, giving 25 percent.
        int totalMem = (int) (memTotal >> 10);
        int newFree = (int) (freeVal >> 10);
        return (int) (((float) newFree / totalMem) * 100);
    }

    private void drawCircle(Canvas canvas) {
        if (circleVisible) {
            canvas.save();
            canvas.translate(iconCenterX, iconCenterY);
            canvas.scale(circleScale, circleScale);
            // Only the alpha is set here; the paint is not reset first.
            paint.setAlpha((int) (255 * circleAlpha));
            canvas.drawBitmap(circleBitmap, -circleBitmap.getWidth() / 2, -circleBitmap.getHeight() / 2, paint);
            canvas.restore();
        }
    }

    /**
     * draw the text
     */
    private void drawText(Canvas canvas) {
        if (textVisible) {
            paint.reset();
            paint.setColor(textColor);
            // The label is measured first because its height sets the percent text's baseline.
            paint.setTextSize(TEXT_SIZE / 3);
            paint.getTextBounds(boostingText, 0, boostingText.length(), textBounds);
            paint.reset();
            paint.setTextSize(TEXT_SIZE);
            paint.setColor(textColor);

            // text displaying percent
            Rect bounds = new Rect();
            String textPercent = prefix + displayPercent + suffix;
            paint.getTextBounds(textPercent, 0, textPercent.length(), bounds);
            paint.setAlpha(textAlpha);
            int width = bounds.width();
            int height = bounds.height();
            // Percent baseline sits half the label height below the icon centre, and the text is
            // centred horizontally by its measured width.
            int baseline = iconCenterY + textBounds.height() / 2;
            int destX = iconCenterX - width / 2;
            canvas.drawText(textPercent, destX, baseline, paint);

            // label below the percentage
            if (tailFraction > 0) {
                paint.setColor(textColor);
                paint.setTextSize(TEXT_SIZE / 3);
                paint.setAlpha(textAlpha);
                width = textBounds.width();
                // Label goes half the percent text's height plus 6dp below the percent baseline.
                baseline += height / 2 + DisplayUtils.dpToPx(6, getContext()) ;
                destX = iconCenterX - width / 2;
                canvas.drawText(boostingText, destX, baseline, paint);
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only GONE resets state; other visibility changes leave the animation running.
        if (visibility == View.GONE) {
            reset();
        }
    }

    private void reset() {
        circleVisible = false;
        clipActive = false;
        rocketVisible = false;
        pointsVisible = false;
        textVisible = false;
        rocketOffsetY = 0;

        // Null checks let reset run before init has created these objects.
        if (points != null)
            points.clear();

        if (spawnHandler != null)
            spawnHandler.resetTime();

        rocketFinished = false;
        tailFraction = 0;
        // Clearing started lets the next onLayout start the reveal again.
        started = false;
        // Takes a new memory reading so a replay shows a current percentage.
        percent = computePercent();
        if (percentAnimator != null)
            percentAnimator.setIntValues(0, percent);
    }

    /**
     * One dot that moves in a straight line from its spawn spot to the icon, growing and
     * brightening as it goes.
     */
    static final class FloatingPoint {
        private Point position;
        private float scale;
        private float alpha;
        private ValueAnimator animator;
        private View view;

        public FloatingPoint(View v, int x, int y, int destX, int destY, long duration) {
            Point src = new Point(x, y);
            Point dst = new Point(destX, destY);
            animator = ValueAnimator.ofObject(new PointEvaluator(), src, dst);
            animator.setDuration(duration);
            animator.setInterpolator(new AccelerateInterpolator(1.3f));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator anim) {
                    position = (Point) anim.getAnimatedValue();
                    // Scale and alpha rise from 0.3 to 1 with progress: at fraction 0.5 both are
                    // 0.65.
                    scale = alpha = (float) (anim.getAnimatedFraction() * 0.7) + 0.3f;
                    view.invalidate();
                }
            });

            // The update listener reads this field only when frames arrive, so assigning it after
            // the listener is created still works.
            view = v;
        }

        public float getScale() {
            return scale;
        }

        public float getAlpha() {
            return alpha;
        }

        public Point getPosition() {
            return position;
        }

        public void start() {
            animator.start();
        }

        /**
         * Interpolates each axis linearly and truncates toward zero, returning a new Point per
         * frame.
         */
        static final class PointEvaluator implements TypeEvaluator<Point> {

            private PointEvaluator() {}

            @Override
            public Point evaluate(float fraction, Point startValue, Point endValue) {
                int startX = startValue.x;
                int startY = startValue.y;
                int endX = endValue.x, endY = endValue.y;
                // From (100,200) to (540,900) at fraction 0.5: x = 100 + 220 = 320, y = 200 + 350
                // = 550.
                int x = startX + (int) ((endX - startX) * fraction);
                int y = startY + (int) ((endY - startY) * fraction);
                return new Point(x, y);
            }
        }
    }


    /**
     * Runs on the Looper of the thread that constructed the view. It spawns one dot per tick for a
     * limited window, and the shared points list is read by onDraw on that thread.
     */
    class SpawnHandler extends Handler {
        private long lastTime;

        public SpawnHandler() {
            resetTime();
        }

        public void resetTime() {
            // -1 marks that no spawn window is open yet.
            lastTime = -1;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                handleTick();
            }
        }

        private void handleTick() {
            // The first tick opens an 800 ms window from now.
            if (lastTime < 0)
                lastTime = System.currentTimeMillis() + 800;
            if (System.currentTimeMillis() > lastTime) {
                // Window expired: drop any pending ticks and stop spawning.
                removeMessages(1);
            } else {
                FloatingPoint point = getNewPoint();
                points.add(point);
                point.start();
                // Re-ticks every 10 ms, so one window adds up to about 80 dots.
                sendEmptyMessageDelayed(1, 10);
            }
        }

    }


}
