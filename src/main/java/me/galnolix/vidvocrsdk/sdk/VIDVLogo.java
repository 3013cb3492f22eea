package me.galnolix.vidvocrsdk.sdk;

/** The logo shown on the SDK's screens: none, or an image given as bytes. */
public abstract class VIDVLogo {
    public static class Empty extends VIDVLogo {
    }

    public static class ByteArrayLogo extends VIDVLogo {
        final byte[] bytes;

        public ByteArrayLogo(byte[] bytes) {
            this.bytes = bytes;
        }
    }
}
