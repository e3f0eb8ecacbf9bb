/*
 * Helpers that read color attributes from a Context's theme, including a disabled variant of a
 * color. resolveColor and resolveColorStateList both look up one attribute through the shared
 * static TEMP_ARRAY, overwriting its single slot on each call, and recycle the styled array in
 * finally. getDisabledColor builds on both, and the state-set constants describe view states used
 * in color lookups.
 */
package app.contacts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.TintTypedArray;
import android.util.TypedValue;

public class ThemeColors {
  private static final ThreadLocal<TypedValue> TYPED_VALUE_CACHE = new ThreadLocal<>();

  public static final int[] DISABLED_STATE_SET = {-android.R.attr.state_enabled};
  public static final int[] FOCUSED_STATE_SET = {android.R.attr.state_focused};
  static final int[] ACTIVATED_STATE_SET = {android.R.attr.state_activated};
  public static final int[] PRESSED_STATE_SET = {android.R.attr.state_pressed};
  public static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
  static final int[] SELECTED_STATE_SET = {android.R.attr.state_selected};
  static final int[] NOT_PRESSED_OR_FOCUSED_STATE_SET =
      {-android.R.attr.state_pressed, -android.R.attr.state_focused};

  public static final int[] EMPTY_STATE_SET = new int[0];

  private static final int[] TEMP_ARRAY = new int[1];

  public static int resolveColor(Context context, int attr) {
    TEMP_ARRAY[0] = attr;
    TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, null, TEMP_ARRAY);
    try {
      // Yields transparent when the attribute does not resolve to a color.
      return a.getColor(0, Color.TRANSPARENT);
    } finally {
      a.recycle();
    }
  }

  public static int getDisabledColor(Context context, int attrWithAlpha) {
    ColorStateList colorStateList = resolveColorStateList(context, attrWithAlpha);
    if (colorStateList != null && colorStateList.isStateful()) {
      // If the list is stateful, use its color for the disabled state.
      return colorStateList
          .getColorForState(DISABLED_STATE_SET, colorStateList.getDefaultColor());
    } else {
      // Otherwise, return a disabled alpha color, based on disabledAlpha
      TypedValue tv = getTypedValue();
      context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, tv, true);
      return resolveColorWithAlpha(context, attrWithAlpha, tv.getFloat());
    }
  }

  /**
   * Multiplies the color's own alpha by the factor and rounds, leaving the RGB parts unchanged.
   * Example: an opaque color (alpha 255) with factor 0.5 gets alpha 128, since 127.5 rounds up.
   */
  static int resolveColorWithAlpha(Context context, int attr, float alpha) {
      int color = resolveColor(context, attr);
      int originalAlpha = Color.alpha(color);
      int clippedAlpha = Math.round(originalAlpha * alpha);
      return ColorUtils.setAlphaComponent(color, clippedAlpha);
  }

  /**
   * Gives each thread one reused TypedValue, created on first use, so getDisabledColor does not
   * allocate one per call.
   */
  private static TypedValue getTypedValue() {
    TypedValue tv = TYPED_VALUE_CACHE.get();
    if (tv == null) {
      tv = new TypedValue();
      TYPED_VALUE_CACHE.set(tv);
    }
    return tv;
  }

  public static ColorStateList resolveColorStateList(Context context, int attr) {
    TEMP_ARRAY[0] = attr;
    TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, null, TEMP_ARRAY);
    try {
      return a.getColorStateList(0);
    } finally {
      a.recycle();
    }
  }
}
