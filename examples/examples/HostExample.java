/*
 * Does React Native's part for the modules, since its JavaScript runtime cannot run here: under
 * Robolectric it builds a ReactApplicationContext, takes each module from its ReactPackage and
 * calls it as the bridge would, printing what comes of the call. Not a test.
 *
 *   examples/run tiktok NAME...   sends each named event through TikTokModule.trackEvent
 */
package examples;

import com.Dalretec.rabbitApp.TikTokModule;
import com.Dalretec.rabbitApp.TikTokPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.tiktok.TikTokBusinessSdk;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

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
                default:
                    throw new IllegalArgumentException("unknown example " + args[0]);
            }
        }
    }
}
