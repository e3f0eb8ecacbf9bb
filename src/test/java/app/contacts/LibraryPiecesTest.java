package app.contacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.ShadowDrawableWrapper;
import android.support.design.widget.ShadowViewDelegate;
import android.support.design.widget.VisibilityAwareImageButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.brisaren.duplicatecontact.contactmerger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The support-library pieces, driven as their owners drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    private static Context context() {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void floatingButtonShadowFollowsStateAndVisibilityAnimates() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VisibilityAwareImageButton button = new VisibilityAwareImageButton(activity);
        activity.setContentView(button);
        Drawable[] background = new Drawable[1];
        FabLollipopImpl impl = new FabLollipopImpl(button, new ShadowViewDelegate() {
            public float getRadius() { return 20f; }
            public void setShadowPadding(int left, int top, int right, int bottom) { }
            public void setBackgroundDrawable(Drawable drawable) { background[0] = drawable; }
            public boolean isCompatPaddingEnabled() { return false; }
        });
        impl.elevation = 4f;
        impl.pressedTranslationZ = 6f;
        impl.setupBackground(ColorStateList.valueOf(Color.RED), null, Color.BLUE, 2);
        ShadowDrawableWrapper shadow = (ShadowDrawableWrapper) background[0];

        impl.onDrawableStateChanged(FabImpl.PRESSED_ENABLED_STATE_SET);
        idle(300);
        assertEquals(10f, shadow.getShadowSize(), 0.01f);
        impl.onDrawableStateChanged(FabImpl.EMPTY_STATE_SET);
        idle(300);
        assertEquals(0f, shadow.getShadowSize(), 0.01f);

        List<String> calls = new ArrayList<>();
        FabImpl.VisibilityListener listener = new FabImpl.VisibilityListener() {
            public void onShown() { calls.add("shown"); }
            public void onHidden() { calls.add("hidden"); }
        };
        impl.hide(listener, true);
        idle(500);
        assertEquals(View.GONE, button.getVisibility());
        impl.show(listener, true);
        idle(500);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(List.of("hidden", "shown"), calls);
    }

    @Test
    public void infoStoreSortsHoldersByTheirInfo() {
        ViewInfoStore store = new ViewInfoStore();
        RecyclerView.ViewHolder kept = new RecyclerView.ViewHolder(new View(context())) { };
        RecyclerView.ViewHolder leaving = new RecyclerView.ViewHolder(new View(context())) { };
        RecyclerView.ItemAnimator.ItemHolderInfo pre = new RecyclerView.ItemAnimator.ItemHolderInfo();
        RecyclerView.ItemAnimator.ItemHolderInfo post = new RecyclerView.ItemAnimator.ItemHolderInfo();

        store.addPreInfo(leaving, pre);
        assertSame(pre, store.popPreInfo(leaving));
        assertNull(store.popPreInfo(leaving));
        assertFalse(store.hasPreInfo(leaving));

        store.addPreInfo(kept, pre);
        store.addPostInfo(kept, post);
        store.addPreInfo(leaving, pre);
        List<String> calls = new ArrayList<>();
        store.process(new ViewInfoStore.ProcessCallback() {
            public void processAppearing(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo,
                    RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
                calls.add("appearing " + (holder == leaving) + (preInfo == pre) + (postInfo == null));
            }
            public void processAppeared(RecyclerView.ViewHolder holder) { calls.add("appeared"); }
            public void processPersistent(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo,
                    RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
                calls.add("persistent " + (holder == kept) + (preInfo == pre) + (postInfo == post));
            }
            public void processChanged(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo,
                    RecyclerView.ItemAnimator.ItemHolderInfo postInfo) { calls.add("changed"); }
        });
        calls.sort(null);
        assertEquals(List.of("appearing truetruetrue", "persistent truetruetrue"), calls);
        assertFalse(store.hasPreInfo(kept));
    }

    @Test
    public void itemTouchLiftsTheDraggedItemAndRestoresIt() {
        RecyclerView list = new RecyclerView(context());
        list.setLayoutManager(new LinearLayoutManager(context()));
        View low = new View(context());
        View high = new View(context());
        View dragged = new View(context());
        low.setElevation(2f);
        high.setElevation(4f);
        dragged.setElevation(1f);
        list.addView(low);
        list.addView(high);
        list.addView(dragged);

        ItemTouchUIUtils.ElevationUIUtil lift = new ItemTouchUIUtils.ElevationUIUtil();
        lift.onDraw(new Canvas(), list, dragged, 3f, 7f, ItemTouchHelper.ACTION_STATE_DRAG, true);
        lift.onDraw(new Canvas(), list, dragged, 3f, 7f, ItemTouchHelper.ACTION_STATE_DRAG, true);
        assertEquals(5f, dragged.getElevation(), 0f);
        assertEquals(3f, dragged.getTranslationX(), 0f);
        assertEquals(7f, dragged.getTranslationY(), 0f);
        lift.clearView(dragged);
        assertEquals(1f, dragged.getElevation(), 0f);
        assertEquals(0f, dragged.getTranslationX(), 0f);

        ItemTouchUIUtils.ChildUIUtil child = new ItemTouchUIUtils.ChildUIUtil();
        child.onSelected(dragged);
        assertEquals(View.INVISIBLE, dragged.getVisibility());
        child.clearView(dragged);
        assertEquals(View.VISIBLE, dragged.getVisibility());
    }

    @Test
    public void themeColorsResolveAndDisable() {
        Context context = context();
        int accent = context.getResources().getColor(R.color.accent, null);
        assertEquals(accent, ThemeColors.resolveColor(context, R.attr.colorAccent));

        TypedValue disabledAlpha = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, disabledAlpha, true);
        int disabled = ThemeColors.getDisabledColor(context, R.attr.colorAccent);
        assertEquals(accent & 0xFFFFFF, disabled & 0xFFFFFF);
        assertEquals(Math.round(255 * disabledAlpha.getFloat()), Color.alpha(disabled));
        assertTrue(Color.alpha(disabled) < 255);
    }
}
