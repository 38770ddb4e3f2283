package unnamed;

import android.view.animation.Animation;

/**
 * An AnimationListener whose users override only the end.
 */
public abstract class AnimationEndAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
