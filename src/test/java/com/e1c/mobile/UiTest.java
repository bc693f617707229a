package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.e1c.mobile.anim.AnimationSet;
import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class UiTest {

    ActivityController<App> controller;
    UIView root;

    @Before
    public void start() throws Exception {
        Engine.reset();
        controller = Launcher.start();
        root = (UIView) UIView.create(70);
        App.show(root);
        shadowOf(Looper.getMainLooper()).idle();
    }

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
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(10, 20, 100, 50), Arrays.asList(panel.getLeft(), panel.getTop(), panel.getWidth(), panel.getHeight()));
        assertEquals(Arrays.asList(5, 5, 30, 30), Arrays.asList(inner.getLeft(), inner.getTop(), inner.getWidth(), inner.getHeight()));
        assertEquals(0xFF00AA00, panel.getBackgroundColor());
        panel.setVisible(false);
        assertNotEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void aFadeChangesTheViewAndReportsItsEndOnce() {
        UIView panel = child(73, 0, 0, 100, 100);
        root.doSyncChildren(new IView[] { panel });
        shadowOf(Looper.getMainLooper()).idle();

        AnimationSet.addAnimation(panel, AnimationSet.createAlphaAnimation(false, 1f, 0f, panel), 300, 0, 0, false, 0, 73);
        // frames: time goes on and the window is drawn
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.getRootView().draw(canvas);
        }
        assertEquals(1, Engine.calls("NativeOnAnimationEnd").size());
        assertEquals(Arrays.asList(73L, true), Engine.last("NativeOnAnimationEnd").args);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void framesShowFromTheFirstAndASecondSetReplacesTheFirst() {
        UIView panel = child(75, 0, 0, 10, 10);
        root.doSyncChildren(new IView[] { panel });
        shadowOf(Looper.getMainLooper()).idle();

        AnimationSet.setFrames(panel, new Bitmap[] { solid(Color.RED), solid(Color.BLUE), solid(Color.BLUE) }, new int[] { 100, 100 });
        assertEquals(Color.RED, shown(panel));
        AnimationSet.setFrames(panel, new Bitmap[] { solid(Color.GREEN), solid(Color.GREEN), solid(Color.GREEN) }, new int[] { 100, 100 });
        for (int i = 0; i < 20; i++)
            assertEquals(Color.GREEN, shown(panel));
    }

    static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The colour in the middle of the view after the next frame is drawn. */
    int shown(UIView view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        View window = root.getRootView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return screen.getPixel(at[0] + 5, at[1] + 5);
    }

    @Test
    public void theAdContainerPlacesItsAdAndPassesTheLifecycleOn() {
        UIAdView ad = (UIAdView) UIAdView.create(74);
        ad.setBounds(0, 0, 300, 100);
        View banner = new View(ad.getContext());
        banner.setMinimumHeight(40);
        ad.setAdView(banner);
        root.doSyncChildren(new IView[] { ad });
        shadowOf(Looper.getMainLooper()).idle();
        // as wide as the display allows, centred in the container's height
        assertEquals(Arrays.asList(0, 30, 320, 70), Arrays.asList(banner.getLeft(), banner.getTop(), banner.getRight(), banner.getBottom()));

        controller.pause().stop();
        assertEquals(Arrays.asList(74L), Engine.last("NativeOnAppStop").args);
        controller.start();
        assertEquals(Arrays.asList(74L), Engine.last("NativeOnAppStart").args);

        ad.detachNative();
        Engine.reset();
        controller.pause().stop();
        assertEquals(null, Engine.last("NativeOnAppStop"));
    }
}
