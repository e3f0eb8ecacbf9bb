/*
 * Three ways of drawing a RecyclerView item while it is dragged or swiped, each implementing
 * ItemTouchHelper's callbacks for selecting, drawing and clearing a view. DefaultUIUtil moves the
 * view with translation properties. ElevationUIUtil does the same but also raises the view's
 * elevation above its siblings while the item is active. ChildUIUtil hides the view and draws it
 * itself on the canvas at the offset.
 */
package app.contacts;

import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.support.v7.widget.helper.ItemTouchUIUtil;
import android.view.View;

public class ItemTouchUIUtils {

  public static class ChildUIUtil implements ItemTouchUIUtil {

    /**
     * Draws the child at the offset; save and restore keep the translation from leaking into the
     * rest of the RecyclerView's drawing.
     */
    private void drawTranslated(Canvas c, RecyclerView recyclerView, View view, float dX,
        float dY) {
      c.save();
      c.translate(dX, dY);
      recyclerView.drawChild(c, view, 0L);
      c.restore();
    }

    @Override
    public void clearView(View view) {
      view.setVisibility(View.VISIBLE);
    }

    /**
     * Swiped items are drawn here with the other children. Dragged items are drawn in onDrawOver
     * instead, so they appear above every other child.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView recyclerView, View view,
        float dX, float dY, int actionState, boolean isCurrentlyActive) {
      if (actionState != ItemTouchHelper.ACTION_STATE_DRAG) {
        drawTranslated(c, recyclerView, view, dX, dY);
      }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView, View view,
        float dX, float dY, int actionState, boolean isCurrentlyActive) {
      if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
        drawTranslated(c, recyclerView, view, dX, dY);
      }
    }

    @Override
    public void onSelected(View view) {
      // The view stays hidden while selected; clearView makes it visible again.
      view.setVisibility(View.INVISIBLE);
    }
  }

  public static class ElevationUIUtil extends DefaultUIUtil {

    /**
     * Returns the highest elevation among the other children, or 0 when there are none or all are
     * lower.
     */
    private float findMaxElevation(RecyclerView recyclerView, View itemView) {
      final int childCount = recyclerView.getChildCount();
      float max = 0;
      for (int i = 0; i < childCount; i++) {
        final View child = recyclerView.getChildAt(i);
        if (child == itemView) {
          continue;
        }
        final float elevation = ViewCompat.getElevation(child);
        if (elevation > max) {
          max = elevation;
        }
      }
      return max;
    }

    @Override
    public void clearView(View view) {
      // Restores the elevation saved by onDraw, if any, and clears the tag so the next selection
      // saves a fresh value. It then resets the translation.
      final Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
      if (tag != null && tag instanceof Float) {
        ViewCompat.setElevation(view, (Float) tag);
      }
      view.setTag(R.id.item_touch_helper_previous_elevation, null);
      super.clearView(view);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView recyclerView, View view,
        float dX, float dY, int actionState, boolean isCurrentlyActive) {
      // The view is raised once to one above its highest sibling, and its original elevation is
      // stored in a view tag. A non-null tag marks the view as already raised, so later frames do
      // not add further increases. Example: siblings at 2 and 4 lift it to 5.
      if (isCurrentlyActive) {
        Object originalElevation = view.getTag(R.id.item_touch_helper_previous_elevation);
        if (originalElevation == null) {
          originalElevation = ViewCompat.getElevation(view);
          final float newElevation = 1f + findMaxElevation(recyclerView, view);
          ViewCompat.setElevation(view, newElevation);
          view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
        }
      }
      super.onDraw(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
    }
  }

  public static class DefaultUIUtil implements ItemTouchUIUtil {

    @Override
    public void onDraw(Canvas c, RecyclerView recyclerView, View view,
        float dX, float dY, int actionState, boolean isCurrentlyActive) {
      ViewCompat.setTranslationX(view, dX);
      ViewCompat.setTranslationY(view, dY);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView, View view,
        float dX, float dY, int actionState, boolean isCurrentlyActive) {

    }

    @Override
    public void onSelected(View view) {

    }

    @Override
    public void clearView(View view) {
      ViewCompat.setTranslationX(view, 0f);
      ViewCompat.setTranslationY(view, 0f);
    }
  }
}
