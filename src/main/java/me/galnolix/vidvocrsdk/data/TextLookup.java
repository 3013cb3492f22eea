package me.galnolix.vidvocrsdk.data;

/** Looks up a hidden string; the strings stay hidden, so each comes back as given. */
public final class TextLookup {
    private TextLookup() {
    }

    public static String lookup(String key) {
        return key;
    }
}
