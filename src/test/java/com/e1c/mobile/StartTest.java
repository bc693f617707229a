package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.e1c.mobile.engine.Engine;
import com.e1c.mobile.engine.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static android.view.View shown(App app) {
        return ((android.view.ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Before
    public void freshEngine() {
        Engine.reset();
    }

    @Test
    public void launchShowsSplashThenEngineRootView() throws Exception {
        App app = Launcher.launch().get();
        UIView splash = (UIView) shown(app);
        assertEquals(13, splash.contentMode);
        assertNotNull(splash.textLayout.drawable);

        assertTrue(Launcher.awaitStartup());
        assertNotNull(Engine.last("NativeLoadLibs"));
        UIView root = (UIView) app.contentView;
        assertEquals(Engine.ROOT_VIEW, root.nativeHandle);
        assertTrue(root.contentRoot);
        assertSame(root, shown(app));
        assertEquals(true, Engine.last("NativeApplicationStateChanged").args.get(0));
    }

    @Test
    public void librariesThatFailToLoadShowTheErrorDialog() throws Exception {
        Engine.librariesLoad = false;
        App app = Launcher.launch().get();
        assertTrue(Launcher.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.libs_failed_message),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, Engine.last("NativeAppInit"));

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Launcher.runUntil(app::isFinishing, 1000));
    }
}
