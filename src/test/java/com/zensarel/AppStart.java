/*
 * Runs the app from launch under Robolectric against a local backend server on port 8089. It
 * follows the launcher to the first screen it starts, prints that screen's visible texts and
 * writes a PNG of it. It is a JUnit test in form only and asserts nothing beyond each step
 * succeeding.
 */
package com.zensarel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zensarel.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The README's start command (not part of the test run): starts the backend replacement, opens the
 * launcher, follows it to the screen it leads to, prints what that screen shows and saves a
 * screenshot in target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server must be up before the splash screen sends its requests, and the finally block
        // stops it even when a step fails.
        BackendServer server = BackendServer.start(8089);
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Activity screen = Screens.open(Screens.waitForStarted(splash));
            View root = screen.getWindow().getDecorView();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            for (String text : Screens.texts(root)) {
                System.out.println("  " + text);
            }
            // The bitmap takes the decor view's laid-out size, and the native graphics mode makes
            // drawing produce real pixels. The target directory must already exist, or opening the
            // stream fails.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start-screenshot.png");
        } finally {
            server.stop();
        }
    }
}
