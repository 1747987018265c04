/*
 * Builds MainActivity through Robolectric's full lifecycle and lets queued work run. It then
 * renders the decor view into an ARGB bitmap and saves it as a PNG. The other tests share settle
 * and pass their own conditions.
 */
package com.rey.torquetheme;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: creates MainActivity as Android does, lets its work settle and writes what the
 * window shows to target/screen.png. Not a test; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This condition never holds, so settle runs all 30 rounds, about three seconds of looper
        // time, instead of stopping early.
        settle(() -> false);
        View decor = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Runs the main looper on its clock, with a short real sleep for the preview tasks'
     * background thread, until the condition holds or about three seconds have passed.
     */
    static boolean settle(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds returns at once
        // without idling; 30 rounds of 100 ms give the three-second cap.
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // It is checked again after the loop so the caller learns whether the last round met the
        // condition or the cap ran out.
        return condition.getAsBoolean();
    }
}
