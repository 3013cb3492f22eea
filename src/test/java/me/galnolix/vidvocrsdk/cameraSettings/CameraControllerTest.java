/*
 * Feeds card photos straight into the camera controller's frame analysis and records what it
 * reports. The listener appends each progress stage and status message by name, in order, and
 * keeps the captured frame. analyze clears the list, analyzes one frame, drains the main looper so
 * posted reports arrive, and returns a copy. setDetectionFrame sets the target corners, an
 * off-centre flag and two bounds, which the tests change between checks.
 */
package me.galnolix.vidvocrsdk.cameraSettings;

import static me.galnolix.vidvocrsdk.yoloDetector.YoloClassifierTest.photoWithCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;

import androidx.camera.view.PreviewView;
import androidx.fragment.app.Fragment;

import me.galnolix.vidvocrsdk.events.EventRecorder;
import me.galnolix.vidvocrsdk.local.CameraProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    /**
     * Reports keep their arrival order, and the assertions compare that order.
     */
    private final List<String> reports = new ArrayList<>();
    private Bitmap captured;
    private CameraController controller;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        controller = new CameraController(new CaptureStatusListener() {
            @Override public void updateProgress(ProgressStatus.Stage stage) { reports.add(stage.name()); }
            @Override public void updateStatus(StatusMessages message) { reports.add(message.name()); }
            @Override public void onCaptured(Bitmap frame) { captured = frame; }
        });
        // The preview is not laid out here, so frame corners are taken in image pixels.
        controller.startCamera(app, 1, false, false, new Fragment(), new PreviewView(app),
                new EventRecorder(app, CameraProvider.getInstance(app).eventStore));
    }

    private List<String> analyze(Bitmap image) {
        reports.clear();
        controller.analyzeFrame(image);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy, so the next analyze clearing the list cannot change a result already
        // returned.
        return new ArrayList<>(reports);
    }

    private static Point[] corners(Rect r) {
        // The corners run clockwise from the top-left.
        return new Point[]{new Point(r.left, r.top), new Point(r.right, r.top),
                new Point(r.right, r.bottom), new Point(r.left, r.bottom)};
    }

    @Test
    public void aCardHeldInTheFrameIsCapturedAfterEnoughFramesAndDetectionStops() {
        // A 400 by 300 card sits centred inside a 440 by 340 frame.
        Bitmap photo = photoWithCard(new Rect(440, 210, 840, 510));
        controller.setDetectionFrame(corners(new Rect(420, 190, 860, 530)), false, 85, 95);

        // The first HOLD_FRAMES - 1 frames only hold. The next one captures, and after that
        // nothing is reported.
        for (int i = 1; i < CameraController.HOLD_FRAMES; i++) {
            assertEquals(List.of("HOLDING", "HOLD_STILL"), analyze(photo));
        }
        assertEquals(List.of("CAPTURED"), analyze(photo));
        assertSame(photo, captured);
        assertEquals(List.of(), analyze(photo));
    }

    @Test
    public void aCardOutOfPlaceOrOfTheWrongSizeIsReportedAndResetsTheHold() {
        Bitmap centred = photoWithCard(new Rect(440, 210, 840, 510));
        controller.setDetectionFrame(corners(new Rect(420, 190, 860, 530)), false, 85, 95);
        analyze(centred);
        // A card at 40,40 lies outside the frame. It fails and resets the hold, so a centred frame
        // afterwards holds from the start again.
        assertEquals(List.of("FAILED", "MOVE_INTO_FRAME"), analyze(photoWithCard(new Rect(40, 40, 440, 340))));
        analyze(centred);
        assertEquals(List.of("HOLDING", "HOLD_STILL"), analyze(centred));
        // An empty rectangle gives a photo with no card.
        assertEquals(List.of("RESET", "NO_CARD"), analyze(photoWithCard(new Rect(0, 0, 0, 0))));

        controller.setDetectionFrame(corners(new Rect(240, 110, 1040, 610)), false, 85, 95);
        // An 800 by 500 frame is too large for the 400 by 300 card, so the card should come
        // closer. The 300 by 200 frame below is too small, so it should move away.
        assertEquals(List.of("FAILED", "MOVE_CLOSER"), analyze(centred));
        controller.setDetectionFrame(corners(new Rect(490, 260, 790, 460)), false, 75, 105);
        assertEquals(List.of("FAILED", "MOVE_AWAY"), analyze(centred));

        // off the centre, the card's centre must lie inside the frame
        Bitmap topLeft = photoWithCard(new Rect(40, 40, 440, 340));
        controller.setDetectionFrame(corners(new Rect(20, 20, 460, 360)), true, 75, 105);
        assertEquals(List.of("HOLDING", "HOLD_STILL"), analyze(topLeft));
        // This frame's x range of 700 to 1140 does not contain the card's centre at 240,190.
        controller.setDetectionFrame(corners(new Rect(700, 20, 1140, 360)), true, 75, 105);
        assertEquals(List.of("FAILED", "MOVE_INTO_FRAME"), analyze(topLeft));

        // With no frame set, analysis reports nothing.
        controller.setDetectionFrame(null, false, 0, 0);
        assertEquals(List.of(), analyze(centred));
    }
}
