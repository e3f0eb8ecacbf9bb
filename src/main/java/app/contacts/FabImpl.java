package app.contacts;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.CircularBorderDrawable;
import android.support.design.widget.ShadowViewDelegate;
import android.support.design.widget.VisibilityAwareImageButton;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Base of the floating button drawing: the state that FabLollipopImpl animates and draws.
 */
abstract class FabImpl {

    static final int[] PRESSED_ENABLED_STATE_SET = {android.R.attr.state_pressed, android.R.attr.state_enabled};
    static final int[] FOCUSED_ENABLED_STATE_SET = {android.R.attr.state_focused, android.R.attr.state_enabled};
    static final int[] ENABLED_STATE_SET = {android.R.attr.state_enabled};
    static final int[] EMPTY_STATE_SET = new int[0];

    final VisibilityAwareImageButton view;
    final ShadowViewDelegate shadowDelegate;

    Interpolator animInterpolator = new AccelerateDecelerateInterpolator();

    float elevation;
    float pressedTranslationZ;

    Drawable shapeDrawable;
    Drawable rippleDrawable;
    CircularBorderDrawable borderDrawable;
    Drawable contentBackground;

    // 0: settled, 1: hiding, 2: showing
    int animState = 0;

    private final Rect tmpRect = new Rect();

    FabImpl(VisibilityAwareImageButton view, ShadowViewDelegate shadowDelegate) {
        this.view = view;
        this.shadowDelegate = shadowDelegate;
    }

    interface VisibilityListener {
        void onShown();

        void onHidden();
    }

    static ValueAnimator newAnimator() {
        return new ValueAnimator();
    }

    boolean isOrWillBeShown() {
        if (view.getVisibility() != View.VISIBLE) {
            return animState == 2;
        }
        return animState != 1;
    }

    boolean isOrWillBeHidden() {
        if (view.getVisibility() == View.VISIBLE) {
            return animState == 1;
        }
        return animState != 2;
    }

    final void updatePadding() {
        getPadding(tmpRect);
        shadowDelegate.setShadowPadding(tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom);
    }

    GradientDrawable createShapeDrawable() {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(Color.WHITE);
        return d;
    }

    CircularBorderDrawable createBorderDrawable(int borderWidth, ColorStateList backgroundTint) {
        CircularBorderDrawable border = new CircularBorderDrawable();
        border.setBorderWidth(borderWidth);
        border.setBorderTint(backgroundTint);
        return border;
    }

    abstract float getElevation();

    abstract void onElevationsChanged(float elevation, float pressedTranslationZ);

    abstract void setRippleColor(int rippleColor);

    abstract void setBackgroundTintList(ColorStateList tint);

    abstract void setBackgroundTintMode(PorterDuff.Mode tintMode);

    abstract void setupBackground(ColorStateList backgroundTint, PorterDuff.Mode backgroundTintMode,
            int rippleColor, int borderWidth);

    abstract void getPadding(Rect rect);

    abstract void onDrawableStateChanged(int[] state);

    abstract void jumpDrawableToCurrentState();

    abstract void hide(VisibilityListener listener, boolean fromUser);

    abstract void show(VisibilityListener listener, boolean fromUser);

    abstract void onCompatShadowChanged();
}
