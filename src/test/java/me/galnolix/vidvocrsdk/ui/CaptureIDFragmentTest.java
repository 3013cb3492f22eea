/*
 * Checks that encoding a capture for upload shrinks a large, noisy 1400 by 1400 bitmap until the
 * decoded bytes are under 5 MB.
 */
package me.galnolix.vidvocrsdk.ui;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CaptureIDFragmentTest {
    @Test
    public void aCaptureOfFiveMegabytesOrMoreIsScaledUntilItFitsTheUpload() throws Exception {
        // a grainy capture: its PNG is well over 5 MB
        Bitmap capture = Bitmap.createBitmap(1400, 1400, Bitmap.Config.ARGB_8888);
        // Seed 1 gives the same noise on every run.
        Random random = new Random(1);
        int[] pixels = new int[1400 * 1400];
        // Each pixel is fully opaque with a random RGB value.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        capture.setPixels(pixels, 0, 1400, 0, 0, 1400, 1400);

        AtomicReference<String> upload = new AtomicReference<>();
        // Encoding runs on a daemon thread with a 60 s join, so an encode that never ends fails
        // the assertion instead of hanging the run.
        Thread encoder = new Thread(() -> upload.set(new CaptureIDFragment().encodeForUpload(capture)));
        encoder.setDaemon(true);
        encoder.start();
        encoder.join(60_000);

        assertTrue("the encoding did not end", upload.get() != null);
        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes.
        assertTrue(android.util.Base64.decode(upload.get(), android.util.Base64.DEFAULT).length < 5 * 1024 * 1024);
    }
}
