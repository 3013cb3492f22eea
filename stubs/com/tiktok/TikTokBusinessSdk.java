/*
 * Stand-in for the TikTok Business SDK (an ad and event service that is not served): it keeps
 * the name of each event it is sent, logs it, and lets the caller read what it kept.
 */
package com.tiktok;

import android.util.Log;

import com.tiktok.appevents.base.TTBaseEvent;

import java.util.ArrayList;
import java.util.List;

public class TikTokBusinessSdk {
    private static final List<String> trackedEvents = new ArrayList<>();

    public static synchronized void trackTTEvent(TTBaseEvent event) {
        trackedEvents.add(event.getEventName());
        Log.i("TikTokBusinessSdk", "tracked event " + event.getEventName());
    }

    /** The names of the events sent so far, oldest first. */
    public static synchronized List<String> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }
}
