package unnamed;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;

public final class AnimHelper {
    /** Slows down towards the top of a rise. */
    public static final Interpolator RISE_INTERPOLATOR = new DecelerateInterpolator();
    /** Speeds up as a fall goes on. */
    public static final Interpolator FALL_INTERPOLATOR = new AccelerateInterpolator();

    private AnimHelper() {
    }

    /** A rotation about a pivot given relative to the view's own size. */
    public static RotateAnimation createRotateAnimation(float fromDegrees, float toDegrees, float pivotX,
                                                        float pivotY, long duration) {
        RotateAnimation rotate = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF,
                pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        rotate.setDuration(duration);
        return rotate;
    }

    /**
     * Adds the animations to the set; one after another, each starts where the one before ends,
     * after its own start offset.
     */
    public static void addAnimations(AnimationSet set, boolean oneAfterAnother, Animation... animations) {
        long offset = 0;
        for (Animation animation : animations) {
            if (oneAfterAnother) {
                animation.setStartOffset(offset + animation.getStartOffset());
                offset = animation.getStartOffset() + animation.getDuration();
            }
            set.addAnimation(animation);
        }
    }

    /** Where p lies between start and end, clamped to 0..1. */
    public static float mapProgress(float p, float start, float end) {
        return Math.max(0f, Math.min(1f, (p - start) / (end - start)));
    }

    public static AlphaAnimation createAlphaAnimation(float from, float to, long duration) {
        AlphaAnimation alpha = new AlphaAnimation(from, to);
        alpha.setDuration(duration);
        return alpha;
    }
}
