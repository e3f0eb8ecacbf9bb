/*
 * Mutable holder for an optional tint list and blend mode, each paired with a flag telling whether
 * it was set.
 */
package app.contacts;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public class TintInfo {
  public ColorStateList tintList;
  public PorterDuff.Mode tintMode;
  public boolean hasTintMode;
  public boolean hasTintList;

  TintInfo() {
  }

  void reset() {
    this.tintList = null;
    this.hasTintMode = false;
    this.tintMode = null;
    this.hasTintList = false;
  }
}
