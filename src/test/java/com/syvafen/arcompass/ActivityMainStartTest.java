/*
 * Builds and fully sets up ActivityMain under Robolectric and checks its lifecycle state, the
 * drawer panel and the map field. It then draws the whole window into a bitmap and writes that out
 * as a PNG.
 */
package com.syvafen.arcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: ActivityMain is launched and resumed with its main layout and the map ready. The
 * README's start command runs this test; it leaves a picture of the screen in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMainStartTest {

    @Test
    public void startsResumedWithMapReady() throws Exception {
        // setup() runs create, start and resume and makes the window visible before any check
        // below.
        try (ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup()) {
            ActivityMain activity = controller.get();
            assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
            assertNotNull(activity.findViewById(R.id.drawer_panel));
            assertNotNull("onMapReady ran", activity.googleMap);

            View root = activity.getWindow().getDecorView();
            // createBitmap throws on a zero width or height, so the decor view must already have a
            // size here.
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            File file = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // A non-empty file shows the encoder actually wrote the image.
            assertTrue(file.length() > 0);
        }
    }
}
