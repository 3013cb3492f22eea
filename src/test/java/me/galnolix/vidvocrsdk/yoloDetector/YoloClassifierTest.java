/*
 * Runs YoloClassifier on synthetic photos from photoWithCard, a light rectangle on a dark 1280x720
 * bitmap. Each photo must give one detection: a centred card must come back within 2 pixels, with
 * the expected label and marked centred, while a card near the top-left corner must not be
 * centred.
 */
package me.galnolix.vidvocrsdk.yoloDetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YoloClassifierTest {
    /** A 1280x720 dark photo with a light card drawn at the given box. */
    public static Bitmap photoWithCard(Rect card) {
        Bitmap photo = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        // Background channels average about 0.12 of full scale and the card's about 0.91.
        canvas.drawColor(Color.rgb(30, 30, 30));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 235, 225));
        canvas.drawRect(card, paint);
        return photo;
    }

    @Test
    public void detectFindsTheDrawnCardWithItsBoxLabelAndCentring() {
        YoloClassifier classifier = new YoloClassifier(RuntimeEnvironment.getApplication());

        List<DetectionResult> centred = classifier.detect(photoWithCard(new Rect(440, 210, 840, 510)));
        assertEquals(1, centred.size());
        Rect box = centred.get(0).getBox();
        // Each edge may be off by up to 2 pixels, and the failure message is the box that was
        // found.
        assertTrue(box.toShortString(), Math.abs(box.left - 440) <= 2 && Math.abs(box.top - 210) <= 2
                && Math.abs(box.right - 840) <= 2 && Math.abs(box.bottom - 510) <= 2);
        assertEquals("egy_front_nid", centred.get(0).getLabel());
        assertTrue(centred.get(0).isCentered());

        // The first card's centre, (640, 360), is the photo's own centre; this card's centre is
        // (240, 190).
        List<DetectionResult> offCentre = classifier.detect(photoWithCard(new Rect(40, 40, 440, 340)));
        assertEquals(1, offCentre.size());
        assertEquals(false, offCentre.get(0).isCentered());
    }
}
