/*
 * Checks the engine-driven views: UIView placement by bounds, AnimationSet animations with their
 * single end report to the engine, frame-by-frame pictures, drawing by the engine, content modes,
 * a tinted nine-patch, the floating text toolbar, and lifecycle forwarding in the ad container.
 * Setup shows a root UIView with handle 70, and each test adds children through doSyncChildren and
 * then idles the main looper so layout runs. Animation tests pause the choreographer with a 16 ms
 * frame delay, so frames advance only when the test moves the looper clock. Engine callbacks are
 * read afterwards from Engine's recorded calls.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.e1c.mobile.anim.AnimationSet;
import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class UiTest {

    /**
     * Kept to drive the activity's lifecycle and to start action modes on it.
     */
    ActivityController<App> controller;
    UIView root;

    @Before
    public void start() throws Exception {
        Engine.reset();
        controller = Launcher.start();
        // 70 is the engine handle the root view reports in its callbacks.
        root = (UIView) UIView.create(70);
        App.show(root);
        // Idling lets the root attach and lay out before any test adds children.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The view is only created and sized here; it joins the screen when a parent lists it in
     * doSyncChildren.
     */
    UIView child(long handle, float x, float y, float width, float height) {
        UIView view = (UIView) UIView.create(handle);
        view.setBounds(x, y, width, height);
        return view;
    }

    @Test
    public void engineViewsGoWhereTheirBoundsSay() {
        UIView panel = child(71, 10, 20, 100, 50);
        UIView inner = child(72, 5, 5, 30, 30);
        root.doSyncChildren(new IView[] { panel });
        panel.doSyncChildren(new IView[] { inner });
        panel.setBackgroundColor(0xFF00AA00);
        // Layout happens on the looper, so the positions read below are valid only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();

        // Positions are relative to the parent, so inner sits at 5,5 inside panel and not inside
        // the root.
        assertEquals(Arrays.asList(10, 20, 100, 50), Arrays.asList(panel.getLeft(), panel.getTop(), panel.getWidth(), panel.getHeight()));
        assertEquals(Arrays.asList(5, 5, 30, 30), Arrays.asList(inner.getLeft(), inner.getTop(), inner.getWidth(), inner.getHeight()));
        assertEquals(0xFF00AA00, panel.getBackgroundColor());
        panel.setVisible(false);
        // A hidden view may be either INVISIBLE or GONE, so only "not VISIBLE" is checked.
        assertNotEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void aFadeChangesTheViewAndReportsItsEndOnce() {
        UIView panel = child(73, 0, 0, 100, 100);
        root.doSyncChildren(new IView[] { panel });
        shadowOf(Looper.getMainLooper()).idle();
        // The clock is switched to frames only after the layout idle, so that attaching doesn't
        // depend on frame timing.
        frameClock();

        // The animation lasts 300 ms and reports under handle 73; 40 frames of 16 ms make 640 ms,
        // well past its end.
        AnimationSet.addAnimation(panel, AnimationSet.createAlphaAnimation(false, 1f, 0f, panel), 300, 0, 0, false, 0, 73);
        for (int i = 0; i < 40; i++)
            frame();
        // Exactly one end report, even though frames keep coming after the animation is done.
        assertEquals(1, Engine.calls("NativeOnAnimationEnd").size());
        assertEquals(Arrays.asList(73L, true), Engine.last("NativeOnAnimationEnd").args);
    }

    /** From now on the screen shows one frame each 16 ms of the clock, as on a device. */
    static void frameClock() {
        // While the choreographer is paused, frames come only as the looper clock moves forward,
        // one every 16 ms.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /** Time goes on by a frame. */
    static void frame() {
        // Moves the main looper clock ahead 16 ms, running the callbacks that come due, including
        // one frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /**
     * Adds a 320 ms animation as the engine does, then gives its target; runs it to its end and
     * returns the value seen about halfway.
     */
    float animate(UIView view, Animation animation, long handle, Runnable target, DoubleSupplier value) {
        AnimationSet.addAnimation(view, animation, 320, 0, 0, false, 0, handle);
        // The target is applied just after the start, as the engine sets the final value; the
        // animation still shows the in-between values.
        target.run();
        float halfway = 0;
        for (int i = 0; i < 40; i++) {
            frame();
            // After 11 frames, or 176 ms of the 320 ms, the value has to lie strictly between the
            // start and the end.
            if (i == 10)
                halfway = (float) value.getAsDouble();
        }
        return halfway;
    }

    @Test
    public void eachKindOfAnimationChangesItsViewOverTimeAndReportsItsEndOnce() {
        UIView view = child(76, 0, 0, 100, 100);
        root.doSyncChildren(new IView[] { view });
        shadowOf(Looper.getMainLooper()).idle();
        frameClock();
        RectF bounds = new RectF();
        PointF position = new PointF();

        view.setBackgroundColor(0xFF000000);
        // The end colour has blue 254 and not 255, so "& 0xFF" in the middle of the fade falls
        // strictly between 0 and 254.
        float blue = animate(view, AnimationSet.createBackgroundColorAnimation(false, 0xFF000000, 0xFF0000FE, view), 80,
                () -> AnimationSet.applyBackgroundColor(view, 0xFF0000FE), () -> view.getBackgroundColor() & 0xFF);
        assertBetween(0, blue, 254);
        assertEquals(0xFF0000FE, view.getBackgroundColor());

        float border = animate(view, AnimationSet.createBorderColorAnimation(false, 0xFF000000, 0xFF0000FE, view), 81,
                () -> AnimationSet.applyBorderColor(view, 0xFF0000FE), () -> view.getBorderColor() & 0xFF);
        assertBetween(0, border, 254);
        assertEquals(0xFF0000FE, view.getBorderColor());

        // The left edge stays at 0, so bounds.right equals the width as it grows from 100 to 200.
        float width = animate(view, AnimationSet.createBoundsAnimation(false, 0, 0, 100, 100, 0, 0, 200, 100, view), 82,
                () -> AnimationSet.applyBounds(view, 0, 0, 200, 100), () -> { view.getBounds(bounds); return bounds.right; });
        assertBetween(100, width, 200);
        assertEquals(200, view.getWidth());

        float x = animate(view, AnimationSet.createPositionAnimation(false, 0, 60, 0, 0, view), 83,
                () -> AnimationSet.applyPosition(view, 60, 0), () -> { view.getPosition(position); return position.x; });
        assertBetween(0, x, 60);
        assertEquals(60, view.getLeft());

        Animation rotation = AnimationSet.createRotateAnimation(false, 0, 90, view);
        assertBetween(0, animate(view, rotation, 84, () -> AnimationSet.applyRotation(view, 90), () -> ((RotationAnimation) rotation).currentRotation), 90);
        assertEquals(90, view.getRotation(), 0);

        // a view of its own: without drawing, the set of a finished matrix animation stays on its view
        UIView other = child(78, 0, 0, 100, 100);
        // Each sync replaces the whole child list, so view is listed again to stay on screen next
        // to other.
        root.doSyncChildren(new IView[] { view, other });
        Animation scale = AnimationSet.createScaleAnimation(false, 1, 2, 1, 2, other);
        assertBetween(1, animate(other, scale, 85, () -> AnimationSet.applyScale(other, 2, 2), () -> ((ScaleAnimator) scale).currentScaleX), 2);
        assertEquals(2, other.getScaleX(), 0);

        List<List<Object>> ends = new ArrayList<>();
        for (Engine.Call call : Engine.calls("NativeOnAnimationEnd"))
            ends.add(call.args);
        // One report per animation, in the order the animations ended, each with its handle and
        // true.
        assertEquals(Arrays.asList(Arrays.asList(80L, true), Arrays.asList(81L, true), Arrays.asList(82L, true),
                Arrays.asList(83L, true), Arrays.asList(84L, true), Arrays.asList(85L, true)), ends);
    }

    static void assertBetween(float low, float value, float high) {
        // The bounds are strict, so a value still at the start or already at the end fails, and
        // the message shows all three numbers.
        assertTrue(low + " < " + value + " < " + high, low < value && value < high);
    }

    @Test
    public void aRemovedAnimationGivesBackItsHandleAndAViewWithoutATargetKeepsItsOwnValue() {
        UIView view = child(77, 0, 0, 100, 100);
        root.doSyncChildren(new IView[] { view });
        shadowOf(Looper.getMainLooper()).idle();
        frameClock();

        // the engine stops a move halfway: the view goes to the target it gave, and the end is not reported
        AnimationSet.addAnimation(view, AnimationSet.createPositionAnimation(false, 0, 60, 0, 0, view), 320, 0, 0, false, 0, 86);
        // The target is given right after the start, as the engine gives it.
        AnimationSet.applyPosition(view, 30, 0);
        // Five frames make 80 ms of the 320 ms, so the move is still running when it is removed.
        for (int i = 0; i < 5; i++)
            frame();
        // Removing hands back the running animation's handle 86; a second removal finds nothing
        // and returns 0.
        assertEquals(86L, AnimationSet.removePositionAnimation(view));
        assertEquals(0L, AnimationSet.removePositionAnimation(view));
        // One frame after removal the view has moved to the target 30 the engine gave.
        frame();
        assertEquals(30, view.getLeft());
        assertTrue(Engine.calls("NativeOnAnimationEnd").isEmpty());

        // a pulse on a view at its normal size, with no target given, leaves it at that size
        animate(view, AnimationSet.createScaleAnimation(false, 1, 2, 1, 2, view), 87, () -> { }, view::getScaleX);
        // The scale ran from 1 to 2 with no target applied, so the view ends at its own scale of
        // 1.
        assertEquals(1, view.getScaleX(), 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void framesShowFromTheFirstAndASecondSetReplacesTheFirst() {
        UIView panel = child(75, 0, 0, 10, 10);
        root.doSyncChildren(new IView[] { panel });
        shadowOf(Looper.getMainLooper()).idle();

        // Three pictures with two durations. The first set's red picture must show at once,
        // without waiting for a frame delay.
        AnimationSet.setFrames(panel, new Bitmap[] { solid(Color.RED), solid(Color.BLUE), solid(Color.BLUE) }, new int[] { 100, 100 });
        assertEquals(Color.RED, shown(panel));
        // The second set replaces the first: over 20 frames (320 ms), longer than the first set's
        // 200 ms, no blue from the old set ever shows.
        AnimationSet.setFrames(panel, new Bitmap[] { solid(Color.GREEN), solid(Color.GREEN), solid(Color.GREEN) }, new int[] { 100, 100 });
        for (int i = 0; i < 20; i++)
            assertEquals(Color.GREEN, shown(panel));
    }

    /**
     * The bitmap is 10x10, the same size as the panel, so one picture fills it.
     */
    static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The colour in the middle of the view after the next frame is drawn. */
    int shown(UIView view) {
        // Waits one frame and then samples the centre (5, 5) of a 10x10 view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return pixel(view, 5, 5);
    }

    /** The colour at a point of the view, the window being drawn now. */
    int pixel(UIView view, int x, int y) {
        // The whole window, from the root's root view, is drawn each time; nothing is read from a
        // cache.
        return drawn(root.getRootView(), view).getPixel(x, y);
    }

    /** The window drawn, cut to where the view is in it. */
    static Bitmap drawn(View window, View view) {
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view must lie fully inside the window, or createBitmap throws
        // IllegalArgumentException.
        return Bitmap.createBitmap(screen, at[0], at[1], view.getWidth(), view.getHeight());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anEngineDrawnViewIsPaintedByTheEngine() {
        UIView text = (UIView) UIText.create(90);
        text.setBounds(10, 10, 40, 20);
        // Handle 90 is given blue as its "paint" result; the test then expects blue pixels inside
        // the text view.
        Engine.handle(90).results.put("paint", Color.BLUE);
        root.doSyncChildren(new IView[] { text });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Color.BLUE, pixel(text, 20, 10));
        // NativeOnDraw receives the handle and the view's size, 40x20.
        assertEquals(Arrays.asList(90L, 40, 20), Engine.last("NativeOnDraw").args);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureIsPlacedAsItsContentModeSays() {
        UIView view = child(91, 0, 0, 20, 40);
        root.doSyncChildren(new IView[] { view });
        shadowOf(Looper.getMainLooper()).idle();
        // three red columns and a blue one, two rows high
        Bitmap picture = solid(Color.RED);
        // The picture is cut to 4x2 from the red 10x10 bitmap, and column 3 is then made blue.
        picture = Bitmap.createBitmap(picture, 0, 0, 4, 2);
        picture.setPixel(3, 0, Color.BLUE);
        picture.setPixel(3, 1, Color.BLUE);
        view.setContentImage(picture);

        // any: where the two colours blend
        int none = 0, any = 1, red = Color.RED, blue = Color.BLUE;
        // mode, then the colours at (17, 2), (17, 20), (8, 19), (11, 19), (16, 38), (19, 39), (0, 0), (3, 1), (4, 2)
        int[][] expected = {
                { 0, blue, blue, red, red, any, blue, red, red, red },      // stretch
                { 1, none, blue, red, red, none, none, none, none, none },  // fit, 20x10 in the middle
                { 2, red, red, red, red, red, red, red, red, red },         // fill: the middle of 80x40
                { 3, none, none, red, blue, none, none, none, none, none }, // own size in the centre
                { 11, none, none, none, none, red, blue, none, none, none },// own size at the bottom right
                { 12, red, red, red, blue, red, blue, red, blue, red },     // tiles from the top left
                { 13, red, red, red, red, red, red, red, red, red },        // fill kept to the bottom
        };
        // Worked example for fit: the 4x2 picture scales by 5 to 20x10, covering rows 15 to 25. At
        // (17, 20) this gives picture column 17/5 = 3, which is blue, while (17, 2) lies above the
        // picture. With own size in the centre, the picture covers x 8 to 12 and y 19 to 21, so
        // (11, 19) lands on column 3. With tiles, 17 % 4 = 1 gives red and 19 % 4 = 3 gives blue.
        int[][] points = { { 17, 2 }, { 17, 20 }, { 8, 19 }, { 11, 19 }, { 16, 38 }, { 19, 39 }, { 0, 0 }, { 3, 1 }, { 4, 2 } };
        for (int[] mode : expected) {
            view.contentMode = mode[0];
            // Invalidating makes the next draw use the new mode; pixel draws the window at once,
            // so no idle is needed.
            view.invalidate();
            for (int i = 0; i < points.length; i++) {
                int colour = pixel(view, points[i][0], points[i][1]);
                if (mode[i + 1] == any)
                    continue;
                if (mode[i + 1] == none)
                    assertTrue("mode " + mode[0] + " point " + i, colour != red && colour != blue);
                else
                    assertEquals("mode " + mode[0] + " point " + i, mode[i + 1], colour);
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTintTakenOffANinePatchLeavesItsOwnColours() {
        UIView view = child(92, 0, 0, 30, 30);
        root.doSyncChildren(new IView[] { view });
        shadowOf(Looper.getMainLooper()).idle();
        view.textLayout = new BitmapDrawer();
        // a 3x3 nine-patch whose middle column and row stretch, with no colour hints
        ByteBuffer chunk = ByteBuffer.allocate(32 + 8 + 8 + 36).order(ByteOrder.nativeOrder());
        // position(32) skips the rest of the header, so the div arrays start at byte 32.
        chunk.put(new byte[] { 0, 2, 2, 9 }).position(32);
        // Stretch runs from 1 to 2 on both axes, which is the middle column and the middle row of
        // the 3x3 image.
        chunk.putInt(1).putInt(2).putInt(1).putInt(2);
        for (int i = 0; i < 9; i++)
            chunk.putInt(1);
        view.textLayout.patchData = chunk;
        view.setContentImage(Bitmap.createBitmap(solid(Color.GREEN), 0, 0, 3, 3));

        // SRC_IN with red paints red wherever the image is opaque, so the centre of the stretched
        // patch turns red.
        view.textFlags = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        view.invalidate();
        assertEquals(Color.RED, pixel(view, 15, 15));
        view.textFlags = null;
        view.invalidate();
        // Once the filter is removed the green comes back, so the tint never changed the image
        // itself.
        assertEquals(Color.GREEN, pixel(view, 15, 15));
    }

    /** Taps the popup's window where the view is drawn in it. */
    static void tap(View window, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The touch lands at the centre of the view in window coordinates.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 200 ms gives time for click handling and any delayed hide or show of the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The dark, text-coloured pixels of the drawn window inside the view. */
    static int ink(View window, View view) {
        Bitmap drawn = drawn(window, view);
        int ink = 0;
        for (int x = 0; x < drawn.getWidth(); x++)
            for (int y = 0; y < drawn.getHeight(); y++)
                if (Color.red(drawn.getPixel(x, y)) < 100)
                    ink++;
        return ink;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theFloatingToolbarShowsTheItemsRunsTheOneTappedAndCloses() {
        UIView edit = child(93, 20, 200, 280, 40);
        root.doSyncChildren(new IView[] { edit });
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>();
        ActionMode.Callback callback = new ActionMode.Callback() {
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                for (String title : new String[] { "Cut", "Copy", "Paste", "Select all", "Share" })
                    menu.add(title);
                // An item with only an icon and an empty title.
                menu.add("").setIcon(R.drawable.floating_toolbar_back);
                menu.add("Disabled").setEnabled(false);
                menu.add("Hidden").setVisible(false);
                return true;
            }
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { events.add(item.getTitle().toString()); return true; }
            @Override public void onDestroyActionMode(ActionMode mode) { events.add("destroyed"); }
        };

        FloatingActionMode mode = controller.get().startCustomActionMode(edit, callback);
        // The popup is shown after a delay, so the looper runs for 200 ms first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        FloatingToolbar toolbar = mode.floatingToolbar.toolbar;
        assertTrue(toolbar.popupWindow.isShowing());
        View window = toolbar.popupWindow.getContentView().getRootView();
        // four fit in the row; the fifth and the icon go to the overflow; the disabled and hidden nowhere
        assertEquals(4, toolbar.primaryPanel.getChildCount());
        assertEquals(2, toolbar.secondaryPanel.getAdapter().getCount());
        View first = toolbar.primaryPanel.getChildAt(0);
        assertTrue(ink(window, first) > 0);
        tap(window, first);
        // Tapping the first item runs the callback with its title, and the toolbar stays
        // collapsed.
        assertEquals(Arrays.asList("Cut"), events);
        assertTrue(!toolbar.expanded);

        // The handle opens the overflow, and 400 ms lets its expansion finish before the rows are
        // drawn.
        tap(window, toolbar.handleView);
        assertTrue(toolbar.expanded);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        View row = toolbar.secondaryPanel.getChildAt(0);
        assertTrue(ink(window, row) > 0);
        tap(window, row);
        // The first overflow row is "Share", the fifth titled item.
        assertEquals(Arrays.asList("Cut", "Share"), events);

        // Ending the context menu destroys the mode, which calls onDestroyActionMode and closes
        // the popup.
        App.hideContextMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(events.contains("destroyed"));
        assertTrue(!toolbar.popupWindow.isShowing());
    }

    @Test
    public void theFloatingToolbarHidesWhileItsContentMovesOrIsOutOfSightAndForTheKeyboard() {
        UIView edit = child(94, 20, 200, 280, 40);
        root.doSyncChildren(new IView[] { edit });
        shadowOf(Looper.getMainLooper()).idle();
        frameClock();
        // The selection rectangle in the view's coordinates, handed out each time the mode asks
        // for the content rect.
        Rect selection = new Rect(10, 10, 60, 30);
        ActionMode.Callback2 callback = new ActionMode.Callback2() {
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { menu.add("Copy"); return true; }
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            @Override public void onDestroyActionMode(ActionMode mode) { }
            @Override public void onGetContentRect(ActionMode mode, View view, Rect outRect) { outRect.set(selection); }
        };
        FloatingActionMode mode = controller.get().startCustomActionMode(edit, callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        FloatingToolbar toolbar = mode.floatingToolbar.toolbar;
        assertTrue(toolbar.isShowing());
        // The toolbar's y position before the move, for comparison after it.
        int y = toolbar.position.y;

        // the view moves up 100: hidden at once, shown at the new place when it has settled
        edit.setBounds(20, 100, 280, 40);
        // Within 20 ms the toolbar hides, and it shows again only after the position has stayed
        // still for a further 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(!toolbar.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(toolbar.isShowing());
        assertEquals(y - 100, toolbar.position.y);

        // the selection scrolls out of the view, though not off the screen, and back
        selection.offset(0, 100);
        // Moved down 100, the selection's rows 110 to 130 lie below the 40-pixel-high view;
        // invalidateContentRect makes the mode ask for the rectangle again.
        mode.invalidateContentRect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(!toolbar.isShowing());
        selection.offset(0, -100);
        mode.invalidateContentRect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(toolbar.isShowing());

        // the keyboard asks for half a second
        mode.hide(500);
        // hide(500) hides the toolbar at once, and after 600 ms it is showing again.
        assertTrue(!toolbar.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(toolbar.isShowing());
    }

    @Test
    public void theAdContainerPlacesItsAdAndPassesTheLifecycleOn() {
        // 74 is the handle reported in the ad container's lifecycle callbacks.
        UIAdView ad = (UIAdView) UIAdView.create(74);
        ad.setBounds(0, 0, 300, 100);
        View banner = new View(ad.getContext());
        // The banner asks for at least 40 pixels of height.
        banner.setMinimumHeight(40);
        ad.setAdView(banner);
        root.doSyncChildren(new IView[] { ad });
        shadowOf(Looper.getMainLooper()).idle();
        // as wide as the display allows, centred in the container's height
        assertEquals(Arrays.asList(0, 30, 320, 70), Arrays.asList(banner.getLeft(), banner.getTop(), banner.getRight(), banner.getBottom()));

        // Stopping the activity is passed to the engine as NativeOnAppStop with the ad's handle,
        // and starting it as NativeOnAppStart.
        controller.pause().stop();
        assertEquals(Arrays.asList(74L), Engine.last("NativeOnAppStop").args);
        controller.start();
        assertEquals(Arrays.asList(74L), Engine.last("NativeOnAppStart").args);

        ad.detachNative();
        // The call log is cleared so that only calls made after the detach are seen.
        Engine.reset();
        controller.pause().stop();
        // After detachNative the ad no longer forwards the stop to the engine.
        assertEquals(null, Engine.last("NativeOnAppStop"));
    }
}
