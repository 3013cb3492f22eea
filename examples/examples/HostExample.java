/*
 * Does React Native's part for the modules, since its JavaScript runtime cannot run here: under
 * Robolectric it builds a ReactApplicationContext, takes each module from its ReactPackage and
 * calls it as the bridge would, printing what comes of the call. Not a test.
 *
 *   examples/run tiktok NAME...        sends each named event through TikTokModule.trackEvent
 *   examples/run liveness CONFIG.json  calls Vidvliveness.startLiveness with the file's config
 *   examples/run ocr CONFIG.json       calls Vidvocr.startOCR with the file's config, its base_url
 *                                      (when given) pointing at the OCR server stand-in
 *   examples/run detect IMAGE...       runs the card detection (YoloClassifier) on each image
 *   examples/run rtt|background|pushamp ...   the core SDK's part: see CoreExample
 *   examples/run host CONFIG.json IMAGE
 *                                      as ocr, then opens a session with the stand-in's keys,
 *                                      starts OCRHostActivity and hands the image in as each
 *                                      camera frame, front and back
 */
package examples;

import com.Dalretec.rabbitApp.TikTokModule;
import com.Dalretec.rabbitApp.TikTokPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.garderix.VidvlivenessModule;
import com.garderix.VidvlivenessPackage;
import com.pelvovik.VidvocrModule;
import com.pelvovik.VidvocrPackage;
import com.tiktok.TikTokBusinessSdk;

import me.galnolix.vidvocrsdk.OCRHostActivity;
import me.galnolix.vidvocrsdk.R;
import me.galnolix.vidvocrsdk.cameraSettings.CameraController;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRConfig;
import me.galnolix.vidvocrsdk.ui.VIDVInitializeSessionData;
import me.galnolix.vidvocrsdk.util.CryptoUtils;
import me.galnolix.vidvocrsdk.yoloDetector.DetectionResult;
import me.galnolix.vidvocrsdk.yoloDetector.YoloClassifier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.OcrServer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.time.Duration;
import java.util.UUID;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public class HostExample {
    public static void main(String[] args) {
        // Robolectric loads this class again in its own class loader: the arguments travel as a
        // system property, whose value type (String[]) both loaders share.
        System.getProperties().put("example.args", args);
        boolean core = Arrays.asList("rtt", "background", "pushamp").contains(args[0]);
        Result result = new JUnitCore().run(core ? CoreExample.Run.class : Run.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            String[] args = (String[]) System.getProperties().get("example.args");
            String[] rest = Arrays.copyOfRange(args, 1, args.length);
            ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
            switch (args[0]) {
                case "tiktok":
                    TikTokModule tikTok = (TikTokModule) new TikTokPackage().createNativeModules(context).get(0);
                    for (String name : rest) {
                        tikTok.trackEvent(name);
                    }
                    System.out.println("events kept: " + TikTokBusinessSdk.getTrackedEvents());
                    ShadowLog.getLogsForTag("TikTokSDK").forEach(log -> System.out.println("module logged: " + log.msg));
                    break;
                case "liveness":
                    VidvlivenessModule liveness = (VidvlivenessModule) new VidvlivenessPackage().createNativeModules(context).get(0);
                    BridgePromise promise = new BridgePromise();
                    liveness.startLiveness(config(context, rest[0]), promise);
                    shadowOf(Looper.getMainLooper()).idle();
                    System.out.println(promise.outcome);
                    break;
                case "ocr":
                case "host":
                    OcrServer server = new OcrServer();
                    BridgeMap config = config(context, rest[0]);
                    if (config.hasKey("base_url")) {
                        config.putString("base_url", server.url());
                    }
                    BridgePromise ocrPromise = new BridgePromise();
                    ((VidvocrModule) new VidvocrPackage().createNativeModules(context).get(0)).startOCR(config, ocrPromise);
                    System.out.println("session start: " + settle(ocrPromise));
                    if (args[0].equals("host")) {
                        ocrPromise.outcome = null;
                        FragmentActivity host = startHost(context.getCurrentActivity(), server);
                        Bitmap card = BitmapFactory.decodeFile(rest[1]);
                        captureSide(host, card);
                        captureSide(host, card);
                        // images and keys shortened to their first characters
                        System.out.println("capture: " + settle(ocrPromise)
                                .replaceAll("\"([^\"]{40})[^\"]+\"", "\"$1...\"").replaceAll("(-?\\d+,){8}[-\\d,]+", "..."));
                    }
                    server.stop();
                    break;
                case "detect":
                    YoloClassifier classifier = new YoloClassifier(context);
                    for (String image : rest) {
                        for (DetectionResult card : classifier.detect(BitmapFactory.decodeFile(image))) {
                            System.out.printf("%s: %s at %s, confidence %.2f, centred %b%n", image, card.getLabel(),
                                    card.getBox().toShortString(), card.getConfidence(), card.isCentered());
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown example " + args[0]);
            }
        }

        /**
         * Opens a session with the OCR server stand-in's keys (the SDK's own session start stops at
         * its blank request fields), grants the permissions the host asks for as a user would, and
         * starts OCRHostActivity as the SDK does.
         */
        public static FragmentActivity startHost(Activity app, OcrServer server) throws Exception {
            KeyPair keys = CryptoUtils.generateRsaKeyPair();
            byte[] aesKey = CryptoUtils.generateAesKey();
            VIDVInitializeSessionData session = new VIDVInitializeSessionData();
            session.setRSAPrivateKey(keys.getPrivate());
            session.setPublicKey(server.publicKey());
            session.setAES256Key(aesKey);
            session.setEncryptedAES256Key(CryptoUtils.encryptKey(
                    CryptoUtils.toSecretKey(aesKey, CryptoUtils.getAesAlgorithm()), server.publicKey()));
            session.setSessionId(UUID.randomUUID().toString());
            session.setInternalSessionId(session.getSessionId());
            VIDVOCRConfig.getInstance().setInitializeSessionData(session);
            shadowOf(app.getApplication()).grantPermissions("", Manifest.permission.CAMERA);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
            FragmentActivity host = Robolectric.buildActivity(OCRHostActivity.class,
                    new Intent(app, OCRHostActivity.class)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return host;
        }

        /** The capture screen the host shows now, or null. */
        public static Fragment captureScreen(FragmentActivity host) {
            Fragment navHost = host.getSupportFragmentManager().findFragmentById(R.id.vidv_ocr_nav_host_fragment);
            return navHost == null ? null : navHost.getChildFragmentManager().getPrimaryNavigationFragment();
        }

        /**
         * Starts the capture of the side shown (from the tutorial's start button or the flip
         * prompt's scan button), waits for the detection frame, then hands the image in where
         * the camera would give its frames, until the capture moves on.
         */
        public static void captureSide(FragmentActivity host, Bitmap frame) throws Exception {
            Fragment screen = captureScreen(host);
            View view = screen.requireView();
            View start = view.findViewById(R.id.vidv_ocr_tutorial).getVisibility() == View.VISIBLE
                    ? view.findViewById(R.id.vidv_ocr_start_button) : view.findViewById(R.id.vidv_ocr_scan_id_button);
            start.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Field field = screen.getClass().getDeclaredField("cameraController");
            field.setAccessible(true);
            CameraController camera = (CameraController) field.get(screen);
            for (int i = 0; i < 5 && captureScreen(host) == screen && !host.isFinishing(); i++) {
                camera.analyzeFrame(frame);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        /** Runs the main looper, as the app's main thread would, until the promise settles. */
        public static String settle(BridgePromise promise) throws InterruptedException {
            for (int i = 0; i < 300 && promise.outcome == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            return promise.outcome;
        }

        /** Reads the JSON config file and, as React Native does, makes an activity current. */
        private static BridgeMap config(ReactApplicationContext context, String file) throws Exception {
            context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
            return BridgeMap.fromJson(new String(Files.readAllBytes(Paths.get(file))));
        }
    }
}
