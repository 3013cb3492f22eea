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

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public class HostExample {
    public static void main(String[] args) {
        // Robolectric loads this class again in its own class loader: the arguments travel as a
        // system property, whose value type (String[]) both loaders share.
        System.getProperties().put("example.args", args);
        Result result = new JUnitCore().run(Run.class);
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
                    OcrServer server = new OcrServer();
                    BridgeMap config = config(context, rest[0]);
                    if (config.hasKey("base_url")) {
                        config.putString("base_url", server.url());
                    }
                    BridgePromise ocrPromise = new BridgePromise();
                    ((VidvocrModule) new VidvocrPackage().createNativeModules(context).get(0)).startOCR(config, ocrPromise);
                    System.out.println(settle(ocrPromise));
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
