/*
 * Runs one launch inside a JUnit test and reports it; the snapshot takes the decor view's laid-out
 * size, and a zero width or height makes Bitmap.createBitmap throw.
 */
package com.e1c.mobile.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.e1c.mobile.App;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: {@code mvn -q test -Dtest=Start}. Launches App as Android does, runs until
 * the engine stand-in is initialised, prints the engine log and the window's view tree, and
 * writes a picture of the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Engine.reset();
        App app = Launcher.launch().get();
        if (!Launcher.awaitStartup())
            System.out.println("The engine did not start.");
        System.out.println("Engine log:");
        for (Engine.Call call : Engine.log())
            System.out.println("  " + call);
        View window = app.getWindow().getDecorView();
        System.out.println("View tree:");
        print(window, "  ");
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: target/start.png (" + window.getWidth() + "x" + window.getHeight() + ")");
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getLeft() + "," + view.getTop()
                + " " + view.getWidth() + "x" + view.getHeight() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
