package me.galnolix.vidvocrsdk.local;

/** Looks up a hidden string; the strings stay hidden, so each comes back as given. */
public final class KeyLookup {
    private KeyLookup() {
    }

    public static String decode(String key) {
        return key;
    }

    public static String lookup(String key) {
        return key;
    }
}
