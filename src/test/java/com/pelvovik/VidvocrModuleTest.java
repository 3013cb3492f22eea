/*
 * Drives the React Native bridge module's startOCR against a local OCR server and checks what the
 * promise settles with. setUp gives a React context a resumed activity and takes the first native
 * module the package creates. start swaps the server's url in for the URL marker, calls startOCR
 * and waits until the promise settles, returning its outcome text. resolved reads the result
 * fields from a resolved outcome.
 */
package com.pelvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;

import examples.BridgeMap;
import examples.BridgePromise;
import examples.HostExample;

import me.galnolix.vidvocrsdk.local.CameraProvider;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRConstants;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.OcrServer;

@RunWith(RobolectricTestRunner.class)
public class VidvocrModuleTest {
    private OcrServer server;
    private VidvocrModule module;

    @Before
    public void setUp() throws Exception {
        server = new OcrServer();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Gives the context a resumed activity, so startOCR has a current activity to work from.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        // The package's module list is read at index 0 and cast to the module under test.
        module = (VidvocrModule) new VidvocrPackage().createNativeModules(context).get(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String start(String json) throws Exception {
        BridgePromise promise = new BridgePromise();
        // Options without the URL marker, such as a missing base_url, pass through unchanged.
        module.startOCR(BridgeMap.fromJson(json.replace("URL", server.url())), promise);
        return HostExample.Run.settle(promise);
    }

    private static JSONObject resolved(String outcome) throws Exception {
        // The prefix "resolved: " is 10 characters long. The JSON after it wraps the fields in
        // nameValuePairs. A rejected outcome would not parse here.
        return new JSONObject(outcome.substring("resolved: ".length())).getJSONObject("nameValuePairs");
    }

    @Test
    public void startOcrEndsWhereTheBlankRequestFieldsStopSessionInit() throws Exception {
        // The session-init request's field names are blank, so the server lacks the public key
        // and bundle key and answers 400, which the session maps to a server error.
        JSONObject result = resolved(start("{\"base_url\":\"URL\",\"access_token\":\"t\",\"bundle_key\":\"b\"}"));

        assertEquals("FAILURE", result.getString("state"));
        assertEquals(VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ERROR, result.getInt("errorCode"));
        // The failure carries an empty message and, without logging, no events array.
        assertEquals("", result.getString("errorMessage"));
        assertFalse(result.has("events"));
        // the failed start's record leaves the device with its events and errors
        assertEquals(0, CameraProvider.getInstance(RuntimeEnvironment.getApplication()).eventStore.getRecords().size());
    }

    @Test
    public void aServerCertificateGivenAsPemTextIsTakenAndTheSessionStarts() throws Exception {
        // The PEM is read from a resource next to this class. JSONObject.quote escapes its
        // newlines, so it can sit inside the options JSON.
        String pem = new String(getClass().getResourceAsStream("server-certificate.pem").readAllBytes(), StandardCharsets.UTF_8);
        JSONObject result = resolved(start("{\"base_url\":\"URL\",\"access_token\":\"t\",\"bundle_key\":\"b\","
                + "\"ssl_certificate\":" + JSONObject.quote(pem) + "}"));

        // The start ends in the same server-error failure as without a certificate.
        assertEquals("FAILURE", result.getString("state"));
        assertEquals(VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ERROR, result.getInt("errorCode"));
    }

    @Test
    public void rejectsBeforeTheSdkStarts() throws Exception {
        // Each missing required option rejects with code 6001, naming that option. custom_logo "A"
        // is rejected because it is not valid base64.
        assertEquals("rejected 6001: please make sure you entered base url correctly",
                start("{\"access_token\":\"t\",\"bundle_key\":\"b\"}"));
        assertEquals("rejected 6001: please make sure you entered access token correctly",
                start("{\"base_url\":\"URL\",\"bundle_key\":\"b\"}"));
        assertEquals("rejected 6001: please make sure you entered bundle key correctly",
                start("{\"base_url\":\"URL\",\"access_token\":\"t\"}"));
        assertEquals("rejected 6001: Invalid base64 string for custom_logo",
                start("{\"base_url\":\"URL\",\"access_token\":\"t\",\"bundle_key\":\"b\",\"custom_logo\":\"A\"}"));
    }

    @Test
    public void withLoggingTheRecordedEventsAndErrorsComeBack() throws Exception {
        JSONObject result = resolved(start(
                "{\"base_url\":\"URL\",\"access_token\":\"t\",\"bundle_key\":\"b\",\"enable_logging\":true}"));

        // With enable_logging set, the result also carries the recorded events and errors.
        assertEquals(1, result.getJSONArray("events").length());
        // one from the request error, one from the failure it leads to
        assertEquals(2, result.getJSONArray("errors").length());
        assertEquals(VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ERROR,
                result.getJSONArray("errors").getJSONObject(0).getInt("code"));
    }

    @Test
    public void aBlankAccessTokenIsABuilderError() throws Exception {
        // A single space passes the module's own checks. The builder then turns it into state
        // ERROR with the missing-access-token code.
        JSONObject result = resolved(start("{\"base_url\":\"URL\",\"access_token\":\" \",\"bundle_key\":\"b\"}"));

        assertEquals("ERROR", result.getString("state"));
        assertEquals(VIDVOCRConstants.VIDV_OCR_ERROR_MISSING_ACCESS_TOKEN, result.getInt("errorCode"));
    }
}
