/*
 * Starts MainActivity through TestApp, draws its decor view into a bitmap of the view's size,
 * writes that bitmap to target/start.png as PNG, then stops the engine.
 */
package com.tormero.midimaker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

/** The start: MainActivity on the Robolectric host, its first screen written to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = TestApp.start(null);
        View root = activity.getWindow().getDecorView();
        // The decor view already has its laid-out size after setup; Bitmap.createBitmap throws on
        // a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TestApp.stop();
    }
}
