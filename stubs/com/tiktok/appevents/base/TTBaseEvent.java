/*
 * Stand-in for the TikTok Business SDK's event type (not served): a named event and its builder.
 */
package com.tiktok.appevents.base;

public class TTBaseEvent {
    private final String eventName;

    private TTBaseEvent(String eventName) {
        this.eventName = eventName;
    }

    public static Builder newBuilder(String eventName) {
        return new Builder(eventName);
    }

    public String getEventName() {
        return eventName;
    }

    public static class Builder {
        private final String eventName;

        Builder(String eventName) {
            this.eventName = eventName;
        }

        /** Throws IllegalArgumentException for a null or blank name. */
        public TTBaseEvent build() {
            if (eventName == null || eventName.trim().isEmpty()) {
                throw new IllegalArgumentException("event name is blank");
            }
            return new TTBaseEvent(eventName);
        }
    }
}
