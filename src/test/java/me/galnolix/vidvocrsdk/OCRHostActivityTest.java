/*
 * Tests the capture host activity that startOCR leads to: it ends without a session, shows the
 * capture screen, runs capture-only success, preview and retake, manual mode, the exit dialog, and
 * maps request errors to failure codes. Most tests first run startOcr, which starts through the
 * bridge module against the OCR server, waits for the first settlement and clears it. After that,
 * promise.outcome only shows what the host itself reports. startHost, captureScreen and
 * captureSide open the host, read its current capture fragment and feed that fragment a photo.
 * result parses a resolved outcome.
 */
package me.galnolix.vidvocrsdk;

import static examples.HostExample.Run.captureScreen;
import static examples.HostExample.Run.captureSide;
import static examples.HostExample.Run.settle;
import static examples.HostExample.Run.startHost;
import static me.galnolix.vidvocrsdk.yoloDetector.YoloClassifierTest.photoWithCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.pelvovik.VidvocrModule;
import com.pelvovik.VidvocrPackage;

import examples.BridgeMap;
import examples.BridgePromise;

import me.galnolix.vidvocrsdk.local.CameraProvider;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRConstants;
import me.galnolix.vidvocrsdk.ui.CaptureIDFragment;
import me.galnolix.vidvocrsdk.viewmodel.VIDVErrorTypes;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.time.Duration;

import retrofit2.HttpException;
import retrofit2.Response;
import standin.OcrServer;

@RunWith(RobolectricTestRunner.class)
public class OCRHostActivityTest {
    /** A photo whose card fills the ID frame as the capture expects, front or back. */
    private static final Bitmap CARD = photoWithCard(new Rect(147, 48, 1133, 672));
    private OcrServer server;
    private ReactApplicationContext context;
    /**
     * Each callStartOcr call replaces this promise, and result() reads whichever one is current.
     */
    private BridgePromise promise;

    @Before
    public void setUp() throws Exception {
        server = new OcrServer();
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs startOCR with the options: its session start fails at the blank request fields. */
    private void startOcr(String options) throws Exception {
        callStartOcr(server.url(), options);
        settle(promise);
        // Clearing the outcome lets later checks tell whether the host settled anything.
        promise.outcome = null;
    }

    private void callStartOcr(String baseUrl, String options) throws Exception {
        // A fresh promise is made for each start, so an outcome from an earlier start cannot leak
        // into the next.
        promise = new BridgePromise();
        ((VidvocrModule) new VidvocrPackage().createNativeModules(context).get(0)).startOCR(BridgeMap.fromJson(
                "{\"base_url\":\"" + baseUrl + "\",\"access_token\":\"t\",\"bundle_key\":\"b\"" + options + "}"), promise);
    }

    private JSONObject result() throws Exception {
        // This throws if nothing has settled since the outcome was last cleared.
        return new JSONObject(promise.outcome.substring("resolved: ".length())).getJSONObject("nameValuePairs");
    }

    private static View view(FragmentActivity host, int id) {
        // Finds the view by id inside the current capture fragment's view.
        return captureScreen(host).requireView().findViewById(id);
    }

    @Test
    public void hostWithoutASessionEndsInUserExit() throws Exception {
        startOcr("");
        // This is the activity resumed in setUp.
        Activity app = context.getCurrentActivity();
        // The host is opened with a plain intent, outside the SDK's own flow, after a start that
        // failed. It ends in EXIT.
        Robolectric.buildActivity(OCRHostActivity.class, new Intent(app, OCRHostActivity.class)).setup();

        assertEquals("EXIT", result().getString("state"));
    }

    @Test
    public void aPendingRecordThatCannotBeEncryptedLeavesTheUserExitAsItIs() throws Exception {
        startOcr("");
        Activity app = context.getCurrentActivity();
        // Stores one more record before the host opens. The asserted count of 1 shows it is still
        // stored afterwards.
        CameraProvider.getInstance(app).eventStore.addRecord("device", "", "", "", "", "earlier", "", 0);
        Robolectric.buildActivity(OCRHostActivity.class, new Intent(app, OCRHostActivity.class)).setup();

        assertEquals("EXIT", result().getString("state"));
        assertEquals(1, CameraProvider.getInstance(app).eventStore.getRecords().size());
    }

    @Test
    public void hostWithASessionAndTheCameraGrantedShowsTheCaptureScreen() throws Exception {
        startOcr("");
        FragmentActivity host = startHost(context.getCurrentActivity(), server);

        assertTrue(captureScreen(host) instanceof CaptureIDFragment);
        assertEquals(View.VISIBLE, view(host, R.id.vidv_ocr_tutorial).getVisibility());
    }

    @Test
    public void captureOnlyFrontAndBackEndInSuccessWithBothCaptures() throws Exception {
        // In capture-only mode, front then back are captured. The result is SUCCESS with both
        // captures, and the host finishes.
        startOcr(",\"capture_only_mode\":true");
        FragmentActivity host = startHost(context.getCurrentActivity(), server);
        captureSide(host, CARD);
        captureSide(host, CARD);

        JSONObject result = result();
        assertEquals("SUCCESS", result.getString("state"));
        assertEquals(2, result.getJSONArray("capturedImages").length());
        JSONObject captures = result.getJSONObject("ocrResult").getJSONObject("captures");
        assertTrue(captures.has("nationalIdFront") && captures.has("nationalIdBack"));
        assertTrue(host.isFinishing());
    }

    @Test
    public void theFrontsFlipPromptLeavesTheMoveToTheBackToTheFrontsResult() throws Exception {
        // a server that takes the calls and never answers: the front's upload stays pending
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Unlike startOcr, this does not wait for a settlement.
            callStartOcr("http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/", "");
            FragmentActivity host = startHost(context.getCurrentActivity(), server);
            Fragment front = captureScreen(host);
            captureSide(host, CARD);
            // Three seconds of looper time pass while the front's upload is still pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(View.VISIBLE, view(host, R.id.vidv_ocr_capture_instructions).getVisibility());

            // Tapping scan while the upload is pending keeps the front fragment, and the promise
            // stays unsettled.
            view(host, R.id.vidv_ocr_scan_id_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(front, captureScreen(host));
            assertEquals(null, promise.outcome);
        }
    }

    @Test
    public void aPreviewedCaptureCanBeRetakenThenConfirmed() throws Exception {
        // Preview mode shows each capture for confirmation. Retake hides the preview on the same
        // fragment, and confirm moves on to another fragment.
        startOcr(",\"capture_only_mode\":true,\"preview_captured_image\":true");
        FragmentActivity host = startHost(context.getCurrentActivity(), server);
        Fragment front = captureScreen(host);
        captureSide(host, CARD);
        assertEquals(View.VISIBLE, view(host, R.id.vidv_ocr_preview_layout).getVisibility());

        view(host, R.id.vidv_ocr_rescan).performClick();
        assertEquals(View.GONE, view(host, R.id.vidv_ocr_preview_layout).getVisibility());
        captureSide(host, CARD);
        assertEquals(View.VISIBLE, view(host, R.id.vidv_ocr_preview_layout).getVisibility());
        assertSame(front, captureScreen(host));

        view(host, R.id.vidv_ocr_correct).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(front, captureScreen(host));
    }

    @Test
    public void manualModeTakesOverWhenNoCardIsCapturedInTime() throws Exception {
        startOcr(",\"manual_capture_mode\":true");
        FragmentActivity host = startHost(context.getCurrentActivity(), server);
        // After start is tapped, the capture button stays hidden until enough looper time passes.
        // Sixteen seconds are enough to switch to manual capture.
        view(host, R.id.vidv_ocr_start_button).performClick();
        assertEquals(View.GONE, view(host, R.id.vidv_ocr_capture).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

        assertEquals(View.VISIBLE, view(host, R.id.vidv_ocr_capture).getVisibility());
        assertEquals(View.VISIBLE, view(host, R.id.vidv_ocr_manual_text).getVisibility());
    }

    @Test
    public void exitingFromTheConfirmationEndsInUserExitAtItsStep() throws Exception {
        startOcr("");
        FragmentActivity host = startHost(context.getCurrentActivity(), server);
        // The back icon opens an AlertDialog. Its positive button leaves the flow running, and its
        // negative button ends it in EXIT.
        view(host, R.id.vidv_ocr_back_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, promise.outcome);

        view(host, R.id.vidv_ocr_back_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("EXIT", result().getString("state"));
        // The step reported is the tutorial step's string resource.
        assertEquals(host.getString(R.string.vidv_ocr_step_tutorial), result().getString("step"));
    }

    @Test
    public void theHostMapsRequestErrorsToFailureCodes() throws Exception {
        startOcr("");
        OCRHostActivity host = (OCRHostActivity) startHost(context.getCurrentActivity(), server);

        // The map: 401 gives session expired, 403 invalid token, 404 not found, 500 server error,
        // 418 unhandled status, and an UnknownHostException gives no internet.
        assertEquals(VIDVOCRConstants.VIDV_OCR_ERROR_SESSION_EXPIRED_UNAUTHORIZED, map(host, http(401, "{}")));
        // The first mapping also settles the promise, carrying the same code.
        assertEquals(VIDVOCRConstants.VIDV_OCR_ERROR_SESSION_EXPIRED_UNAUTHORIZED, result().getInt("errorCode"));
        assertEquals(VIDVOCRConstants.VIDV_OCR_ERROR_INVALID_ACCESS_TOKEN, map(host, http(403, "{}")));
        assertEquals(VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_NOT_FOUND, map(host, http(404, "{}")));
        assertEquals(VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ERROR, map(host, http(500, "{}")));
        assertEquals(VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_UNHANDLED_STATUS, map(host, http(418, "{}")));
        assertEquals(VIDVOCRConstants.VIDV_OCR_ERROR_NO_INTERNET, map(host, new UnknownHostException()));
        // a 422 naming the verification failure is handed back to the capture, not reported
        promise.outcome = null;
        // The body maps the empty key to 5022.
        assertEquals(VIDVOCRConstants.VIDV_OCR_ERROR_DOCUMENT_VERIFICATION_FAILED, map(host, http(422, "{\"\":5022}")));
        assertEquals(null, promise.outcome);
    }

    private static int map(OCRHostActivity host, Throwable error) {
        // The event and step texts, with the general error type, are passed unchanged into the
        // mapping.
        return host.mapThrowableError(error, "event", VIDVErrorTypes.GENERAL_ERROR, "step");
    }

    private static HttpException http(int code, String body) {
        // Wraps a Retrofit error Response with a JSON body of the given status into an
        // HttpException.
        return new HttpException(Response.error(code, ResponseBody.create(MediaType.parse("application/json"), body)));
    }
}
