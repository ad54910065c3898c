package it.fentevel.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import it.fentevel.app.stubs.KeyStoreProvider;
import it.fentevel.app.stubs.Stubs;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Start: Robolectric is this app's host on these machines. Starts the stand-in servers, launches
 * the manifest's launcher activity, lets the portal refresh and the covers load, and writes its
 * first screen to target/first-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void launch() throws Exception {
        KeyStoreProvider.install();
        Stubs.start();
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("it.fentevel.app");
            View screen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get()
                    .getWindow().getDecorView();
            for (long end = System.currentTimeMillis() + 5_000; System.currentTimeMillis() < end; Thread.sleep(50))
                ShadowLooper.idleMainLooper();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            try (OutputStream out = new FileOutputStream("target/first-screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("First screen written to target/first-screen.png");
        } finally {
            Stubs.stop();
        }
    }
}
