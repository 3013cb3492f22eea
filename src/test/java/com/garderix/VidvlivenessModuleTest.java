/*
 * Drives startLiveness with a bridge map built from JSON and reads the settled promise as a
 * string, either a resolved JSON body or a rejection with its code and message. Setup resumes the
 * React context on a fully set-up test activity before the module is created. The start helper
 * idles the main looper so that work posted there finishes first. The tests cover the required
 * keys, the action flags, the facematch image check, and how headers reach the builder held in the
 * module's livenessConfig field.
 */
package com.garderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;

import examples.BridgeMap;
import examples.BridgePromise;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VidvlivenessModuleTest {
    /**
     * The three keys every successful call needs; tests splice their own options after it inside
     * the braces.
     */
    private static final String REQUIRED = "\"base_url\":\"https://l.test\",\"access_token\":\"t\",\"bundle_key\":\"b\"";
    private VidvlivenessModule module;

    @Before
    public void setUp() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Gives the context a current activity before the module is created.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        module = (VidvlivenessModule) new VidvlivenessPackage().createNativeModules(context).get(0);
    }

    private String start(String json) throws Exception {
        BridgePromise promise = new BridgePromise();
        module.startLiveness(BridgeMap.fromJson(json), promise);
        // Runs the main looper's queued tasks so the promise has settled before its outcome is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return promise.outcome;
    }

    /**
     * Fails with the outcome as its message unless the promise resolved, then unwraps
     * nameValuePairs, the key under which the resolved map's entries appear in its JSON.
     */
    private static JSONObject resolved(String outcome) throws Exception {
        assertTrue(outcome, outcome.startsWith("resolved: "));
        return new JSONObject(outcome.substring("resolved: ".length())).getJSONObject("nameValuePairs");
    }

    @Test
    public void livenessWithTwoActionsOffResolvesSuccessWithTheOthersImages() throws Exception {
        // With smile and look_left off, the actions left are look_right and close_eyes, in that
        // order, and one captured image comes back for each.
        JSONObject result = resolved(start("{" + REQUIRED + ",\"enable_smile\":false,\"enable_look_left\":false}"));

        assertEquals("SUCCESS", result.getString("state"));
        assertEquals("[\"look_right\",\"close_eyes\"]",
                result.getJSONObject("livenessResult").getJSONArray("actions").toString());
        assertEquals(2, result.getJSONArray("capturedImages").length());
    }

    @Test
    public void rejectsBeforeTheSdkStarts() throws Exception {
        // Each call either lacks one required key or has a one-character facematch image, and each
        // is rejected with code 6001.
        assertEquals("rejected 6001: please make sure you entered base url correctly",
                start("{\"access_token\":\"t\",\"bundle_key\":\"b\"}"));
        assertEquals("rejected 6001: please make sure you entered access token correctly",
                start("{\"base_url\":\"u\",\"bundle_key\":\"b\"}"));
        assertEquals("rejected 6001: please make sure you entered bundle key correctly",
                start("{\"base_url\":\"u\",\"access_token\":\"t\"}"));
        assertEquals("rejected 6001: Invalid base64 string for facematch_image",
                start("{" + REQUIRED + ",\"facematch_image\":\"A\"}"));
    }

    @Test
    public void headersAndActionFlagsReachTheBuilderAsDocumented() throws Exception {
        JSONObject result = resolved(start("{" + REQUIRED + ",\"enable_smile\":true,\"enable_close_eyes\":false,"
                + "\"headers\":{\"retries\":5}}"));
        assertEquals("[\"smile\",\"look_left\",\"look_right\"]",
                result.getJSONObject("livenessResult").getJSONArray("actions").toString());
        // The number 5 arrives as a double, so the header's value is its string form, 5.0. An
        // empty headers map leaves the builder's field null.
        assertEquals(Collections.singletonMap("retries", "5.0"), builderField("headers"));

        start("{" + REQUIRED + ",\"headers\":{}}");
        assertNull(builderField("headers"));
    }

    private Object builderField(String name) throws Exception {
        // Reads private fields by reflection: first the builder held by the module, then the named
        // field on that builder.
        Field config = VidvlivenessModule.class.getDeclaredField("livenessConfig");
        config.setAccessible(true);
        Object builder = config.get(module);
        Field field = builder.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(builder);
    }
}
