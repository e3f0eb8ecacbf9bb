package app.contacts;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Interpolators of the floating button's show and hide animations.
 */
class AnimationConstants {
    static final Interpolator showInterpolator = new DecelerateInterpolator();
    static final Interpolator hideInterpolator = new AccelerateInterpolator();

    /**
     * An animation listener for callers that only need the end.
     */
    abstract static class AnimationEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
