/*
 * Checks that the module's trackEvent passes named events on to the SDK and turns a blank name
 * into a log line instead. The module is built through its package, the SDK's list of tracked
 * events is read before the calls, and only the entries the three calls add are compared.
 */
package com.Dalretec.rabbitApp;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;
import com.tiktok.TikTokBusinessSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TikTokModuleTest {
    @Test
    public void trackEventKeepsNamedEventsAndLogsABlankOne() {
        TikTokModule module = (TikTokModule) new TikTokPackage()
                .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
        List<String> before = TikTokBusinessSdk.getTrackedEvents();

        module.trackEvent("Purchase");
        module.trackEvent("AddToCart");
        // A single space counts as blank: it is neither tracked nor thrown, but logged under the
        // SDK's tag.
        module.trackEvent(" ");

        List<String> kept = TikTokBusinessSdk.getTrackedEvents();
        // Comparing only the tail past the earlier size ignores events already in the list before
        // this test.
        assertEquals(Arrays.asList("Purchase", "AddToCart"), kept.subList(before.size(), kept.size()));
        assertEquals("Failed to track event: event name is blank",
                ShadowLog.getLogsForTag("TikTokSDK").get(0).msg);
    }
}
