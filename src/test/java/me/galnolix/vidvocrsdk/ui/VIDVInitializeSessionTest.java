/*
 * Tests what happens to a stored event record from an earlier session when the session initializer
 * reports a failure. The record must stay stored, and only the failure's own result may reach the
 * caller. The helper starts the SDK config with a listener that collects results and starts a
 * session against the OCR server. It then gives the session keys built locally, adds one record
 * and clears the collected results.
 */
package me.galnolix.vidvocrsdk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import me.galnolix.vidvocrsdk.sdk.VIDVOCRConfig;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRConstants;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRResponse;
import me.galnolix.vidvocrsdk.util.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.OcrServer;

@RunWith(RobolectricTestRunner.class)
public class VIDVInitializeSessionTest {
    /**
     * Each step drains the main looper and then sleeps 100 ms, giving background work real time.
     * So 30 steps come to about three seconds.
     */
    private static void runMainLooper(int tenthsOfSeconds) throws InterruptedException {
        for (int i = 0; i < tenthsOfSeconds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** A session whose keys were sent, with one record left from an earlier session. */
    private static VIDVInitializeSession sessionWithAPendingRecord(OcrServer server, List<VIDVOCRResponse> results)
            throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new VIDVOCRConfig.Builder().setBaseUrl(server.url()).setAccessToken("t").setBundleKey("b")
                .start(activity, results::add);
        VIDVInitializeSession session = new VIDVInitializeSession();
        // The session's own callback is ignored. Results are read from the config's listener.
        session.start(activity, VIDVOCRConfig.getInstance(), (success, data) -> { });
        runMainLooper(30);
        VIDVInitializeSessionData keys = new VIDVInitializeSessionData();
        keys.setAES256Key(CryptoUtils.generateAesKey());
        keys.setPublicKey(server.publicKey());
        // The session gets a fresh AES key, the server's public key and a one-byte encrypted key,
        // set directly on it.
        keys.setEncryptedAES256Key(new byte[1]);
        session.sessionData = keys;
        session.sessionHolder.eventStore.addRecord("device", "", "", "", "", "", "", 0);
        // Results from starting are dropped, so the count only reflects reportFailure.
        results.clear();
        return session;
    }

    @Test
    public void aPendingRecordTheServerRefusesIsKeptAndEndsNoFurtherResult() throws Exception {
        OcrServer server = new OcrServer();
        try {
            List<VIDVOCRResponse> results = new ArrayList<>();
            VIDVInitializeSession session = sessionWithAPendingRecord(server, results);

            session.reportFailure(VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_ERROR, "");
            runMainLooper(30);

            // the failure's own result and none for the record's refused upload
            assertEquals(1, results.size());
            assertEquals(1, session.sessionHolder.eventStore.getRecords().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailureWithoutNetworkKeepsThePendingRecordForLater() throws Exception {
        OcrServer server = new OcrServer();
        try {
            List<VIDVOCRResponse> results = new ArrayList<>();
            VIDVInitializeSession session = sessionWithAPendingRecord(server, results);
            // With no active network, the device looks offline.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                    .setActiveNetworkInfo(null);

            session.reportFailure(VIDVOCRConstants.VIDV_OCR_ERROR_NO_INTERNET, "");

            // These are checked straight after reportFailure, with no looper run between.
            assertEquals(1, results.size());
            assertEquals(1, session.sessionHolder.eventStore.getRecords().size());
        } finally {
            server.stop();
        }
    }
}
