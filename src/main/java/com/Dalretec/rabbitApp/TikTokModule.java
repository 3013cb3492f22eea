/*
 * Exposes one React Native method that sends a named event to the TikTok Business SDK.
 */
package com.Dalretec.rabbitApp;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.TTBaseEvent;

public class TikTokModule extends ReactContextBaseJavaModule {
    public TikTokModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "TikTokModule";
    }

    @ReactMethod
    public void trackEvent(String eventName) {
        // Any exception from building or sending the event is caught and only logged, so the
        // bridge call returns normally even when tracking fails.
        try {
            TTBaseEvent event = TTBaseEvent.newBuilder(eventName).build();
            TikTokBusinessSdk.trackTTEvent(event);
        } catch (Exception e) {
            Log.e("TikTokSDK", "Failed to track event: " + e.getMessage());
        }
    }
}
