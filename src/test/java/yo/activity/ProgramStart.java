/*
 * Runs the launcher activity once with native graphics and the app's log printed to standard
 * output. It waits for the host model, lets the main looper run five more seconds of looper time,
 * then draws the window's decor view into a bitmap and writes it as PNG.
 */
package yo.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;

import yo.host.HostApp;

/**
 * Starts the program: the launcher activity under Robolectric, its host here. Prints the app's log
 * and writes a screenshot of the window to the PNG named by -Dscreenshot (target/screenshot.png).
 * Run it with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the host model loads partly on a worker thread: let the main looper run until it is in
        HostApp host = HostApp.getInstance();
        // At most 3000 rounds of 10 ms, about 30 seconds of real time; the loop ends early once
        // the model loads, and the line printed below says whether it did.
        for (int i = 0; i < 3000 && !host.isModelLoaded(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Then 50 steps of 100 ms of looper time, so posted work and timed updates run before the
        // capture.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        System.out.println("Host model loaded: " + host.isModelLoaded());
        View root = activity.getWindow().getDecorView();
        // Before layout the decor view may measure 0; 480 by 800 is then used so the bitmap is
        // never empty.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("screenshot", "target/screenshot.png");
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot written to " + path);
    }
}
