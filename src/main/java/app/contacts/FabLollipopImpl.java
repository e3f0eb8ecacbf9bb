/*
 * Gives a floating action button its background and shadow, and animates its elevation and
 * visibility. setupBackground stacks an optional border, the tinted shape and a ripple layer,
 * wraps them in a ShadowDrawableWrapper and hands that to the shadow delegate. The tint, padding
 * and elevation methods then act on those drawables. Drawable state changes go to a
 * StateListAnimator that eases the shadow size toward the elevation for the current state, while
 * show and hide run view animations and track their progress in animState.
 */
package app.contacts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.design.widget.ShadowDrawableWrapper;
import android.support.design.widget.ShadowViewDelegate;
import android.support.design.widget.StateListAnimator;
import android.support.design.widget.VisibilityAwareImageButton;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brisaren.duplicatecontact.contactmerger.R;

public class FabLollipopImpl extends FabImpl {

    /**
     * The animations write to shadowDrawable, so state changes need setupBackground to have run
     * first.
     */
    private final StateListAnimator elevationAnimator;

    /**
     * Set by setupBackground; getPadding and the elevation animations use it without a null check.
     */
    ShadowDrawableWrapper shadowDrawable;

    public FabLollipopImpl(VisibilityAwareImageButton view, ShadowViewDelegate shadowDelegate) {
        super(view, shadowDelegate);

        this.elevationAnimator = new StateListAnimator();

        // States are tried in the order added, so pressed and focused come before plain enabled,
        // and the empty set, which matches any state, comes last.
        this.elevationAnimator.addState(PRESSED_ENABLED_STATE_SET, this.createAnimator(new RaisedElevationAnimation()));
        this.elevationAnimator.addState(FOCUSED_ENABLED_STATE_SET, this.createAnimator(new RaisedElevationAnimation()));

        this.elevationAnimator.addState(ENABLED_STATE_SET, this.createAnimator(new BaseElevationAnimation()));

        this.elevationAnimator.addState(EMPTY_STATE_SET, this.createAnimator(new ZeroElevationAnimation()));
    }

    // Moves the shadow size from its current value to the target elevation.
    abstract class ElevationAnimation extends AnimatorListenerAdapter
            implements ValueAnimator.AnimatorUpdateListener {

        private float startValue;

        private float endValue;

        private boolean started;

        private ElevationAnimation() {
            super();
        }

        protected abstract float getTargetElevation();

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {

            // Start and end are captured on the first frame rather than when the object is made. A
            // run therefore begins from the current shadow size, even partway through an earlier
            // animation.
            if (!this.started) {
                startValue = shadowDrawable.getShadowSize();
                endValue = this.getTargetElevation();

                this.started = true;
            }

            final float fraction = animator.getAnimatedFraction();
            // With start 6, end 12 and fraction 0.5, the shadow size becomes 6 + 6 × 0.5 = 9.
            shadowDrawable.setShadowSize(startValue + ((endValue - startValue) * fraction));
        }

        @Override
        public void onAnimationEnd(Animator animator) {

            // Snaps to the end value and clears started, so the next run captures fresh values.
            shadowDrawable.setShadowSize(endValue);

            this.started = false;
        }

    }

    class RaisedElevationAnimation extends ElevationAnimation {
        @Override
        protected float getTargetElevation() {
            return elevation + pressedTranslationZ;
        }
    }

    class BaseElevationAnimation extends ElevationAnimation {
        @Override
        protected float getTargetElevation() {
            return elevation;
        }
    }

    class ZeroElevationAnimation extends ElevationAnimation {
        @Override
        protected float getTargetElevation() {
            return 0f;
        }
    }

    /**
     * Each animator runs a 0 to 1 fraction over 100 ms; the same ElevationAnimation receives the
     * end callback and every frame update.
     */
    private ValueAnimator createAnimator(final ElevationAnimation elevationAnimation) {

        final ValueAnimator animator = FabImpl.newAnimator();
        animator.setInterpolator(animInterpolator);
        animator.setDuration(100L);
        animator.addListener(elevationAnimation);
        animator.addUpdateListener(elevationAnimation);
        animator.setFloatValues(0f, 1f);
        return animator;
    }

    private static ColorStateList createColorStateList(int selectedColor) {

        // ColorStateList takes the first spec that matches. The empty spec, which matches every
        // state, therefore comes last, and the color is transparent unless the button is focused
        // or pressed while enabled.
        final int[][] states = new int[3][];
        final int[] colors = new int[3];

        int i = 0;

        states[i] = FOCUSED_ENABLED_STATE_SET;
        colors[i] = selectedColor;
        i++;

        states[i] = PRESSED_ENABLED_STATE_SET;
        colors[i] = selectedColor;
        i++;

        states[i] = new int[0];
        colors[i] = Color.TRANSPARENT;

        return new ColorStateList(states, colors);
    }

    @Override
    float getElevation() {
        return elevation;
    }

    @Override
    void onElevationsChanged(float elevation, float pressedTranslationZ) {

        // Does nothing before setupBackground has created the shadow.
        if (shadowDrawable != null) {

            shadowDrawable.setShadowSize(elevation, elevation + this.pressedTranslationZ);

            updatePadding();
        }
    }

    @Override
    void setRippleColor(int selectedColor) {
        if (rippleDrawable != null) {
            DrawableCompat.setTintList(rippleDrawable, createColorStateList(selectedColor));
        }
    }

    @Override
    void hide(final FabImpl.VisibilityListener listener, final boolean fromUser) {
        if (isOrWillBeHidden()) {
            return;
        }

        // animState is 1 while hiding and returns to 0 when the animation ends.
        animState = 1;

        final Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.design_fab_out);
        anim.setInterpolator(AnimationConstants.hideInterpolator);
        anim.setDuration(200L);
        anim.setAnimationListener(new AnimationConstants.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animState = 0;
                // A hide from the user leaves the view GONE, otherwise INVISIBLE, and fromUser is
                // passed on to internalSetVisibility.
                view.internalSetVisibility(fromUser ? View.GONE : View.INVISIBLE, fromUser);
                if (listener != null) {
                    listener.onHidden();
                }
            }
        });
        view.startAnimation(anim);
    }

    @Override
    void setBackgroundTintList(ColorStateList tint) {

        if (shapeDrawable != null) {
            DrawableCompat.setTintList(shapeDrawable, tint);
        }
        if (borderDrawable != null) {
            borderDrawable.setBorderTint(tint);
        }
    }

    @Override
    void setupBackground(ColorStateList backgroundTint, PorterDuff.Mode backgroundTintMode, int rippleColor, int borderWidth) {

        shapeDrawable = DrawableCompat.wrap(createShapeDrawable());

        DrawableCompat.setTintList(shapeDrawable, backgroundTint);
        if (backgroundTintMode != null) {
            DrawableCompat.setTintMode(shapeDrawable, backgroundTintMode);
        }

        rippleDrawable = DrawableCompat.wrap(createShapeDrawable());
        DrawableCompat.setTintList(rippleDrawable, createColorStateList(rippleColor));

        final Drawable[] layers;

        // Layers draw from bottom to top: border (only for a positive width), shape fill, then
        // ripple. With no border, borderDrawable is set to null so setBackgroundTintList skips it.
        if (borderWidth > 0) {
            borderDrawable = createBorderDrawable(borderWidth, backgroundTint);
            layers = new Drawable[]{borderDrawable, shapeDrawable, rippleDrawable};
        } else {
            borderDrawable = null;
            layers = new Drawable[]{shapeDrawable, rippleDrawable};
        }

        contentBackground = new LayerDrawable(layers);

        // The shadow starts at the resting elevation, with room up to elevation plus
        // pressedTranslationZ.
        shadowDrawable = new ShadowDrawableWrapper(
                view.getContext(), contentBackground, shadowDelegate.getRadius(), elevation, elevation + this.pressedTranslationZ);

        shadowDrawable.setAddPaddingForCorners(false);

        shadowDelegate.setBackgroundDrawable(shadowDrawable);
    }

    @Override
    void setBackgroundTintMode(PorterDuff.Mode tintMode) {
        if (shapeDrawable != null) {
            DrawableCompat.setTintMode(shapeDrawable, tintMode);
        }
    }

    @Override
    void getPadding(Rect rect) {
        shadowDrawable.getPadding(rect);
    }

    @Override
    void onDrawableStateChanged(int[] state) {
        // The animator starts the elevation animation for the first matching state set.
        this.elevationAnimator.setState(state);
    }

    @Override
    void jumpDrawableToCurrentState() {
        // Ends any running elevation animation at once.
        this.elevationAnimator.jumpToCurrentState();
    }

    @Override
    void show(final FabImpl.VisibilityListener listener, final boolean fromUser) {
        if (isOrWillBeShown()) {
            return;
        }

        animState = 2;
        // The view is made visible before the animation starts so the entry animation can be seen;
        // animState 2 marks the showing phase until it ends.
        view.internalSetVisibility(View.VISIBLE, fromUser);

        final Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.design_fab_in);
        anim.setDuration(200L);
        anim.setInterpolator(AnimationConstants.showInterpolator);
        anim.setAnimationListener(new AnimationConstants.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animState = 0;
                if (listener != null) {
                    listener.onShown();
                }
            }
        });
        view.startAnimation(anim);
    }

    @Override
    void onCompatShadowChanged() {
    }
}
