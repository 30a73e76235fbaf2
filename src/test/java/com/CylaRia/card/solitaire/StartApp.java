/*
 * Renders one start of the activity to a PNG. setup() takes the activity through create, start and
 * resume, and the NATIVE graphics mode lets the decor view draw real pixels into the bitmap.
 */
package com.CylaRia.card.solitaire;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.CylaRia.card.solitaire.activity.KlondikeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README): launches App and KlondikeActivity, lets the main
 * looper run through the first layout and deal, and writes a picture of the window.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        KlondikeActivity activity = Robolectric.buildActivity(KlondikeActivity.class).setup().get();
        // Five seconds of simulated time run every main-looper task posted for that span, so
        // delayed layout and deal steps finish before the drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The start.png system property, when set, overrides the output path. The path is made
        // absolute so the printed location works from any directory.
        File file = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: " + file);
    }
}
