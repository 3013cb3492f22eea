package me.galnolix.vidvocrsdk.common;

/** Looks up a hidden string; the strings stay hidden, so each comes back as given. */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String key) {
        return key;
    }
}
