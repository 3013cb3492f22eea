/*
 * Stand-in for the liveness SDK (a camera-and-server product, not served). The builder keeps what
 * it is given, and start answers the listener from that on the main thread: a BuilderError for a
 * blank base URL, access token or bundle key; otherwise one CapturedActions per action left
 * enabled (at most the number of instructions, when set), then one Success saying what was checked.
 */
package me.galnolix.vidvlivenesssdk.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VIDVLivenessConfig {
    public static final int ERROR_BASE_URL = 1001;
    public static final int ERROR_ACCESS_TOKEN = 1002;
    public static final int ERROR_BUNDLE_KEY = 1003;

    public static class Builder {
        private String language;
        private Integer instructionTimer;
        private Integer numberOfInstructions;
        private String frontTransactionId;
        private byte[] faceMatchImage;
        private boolean faceMatchOnlyMode;
        private boolean secondChanceFallback;
        private boolean smile = true;
        private boolean lookLeft = true;
        private boolean lookRight = true;
        private boolean closeEyes = true;
        private boolean voiceOver = true;
        private boolean errorDialogs;
        private Integer primaryColor;
        private Map<String, String> headers;
        private String baseUrl;
        private String accessToken;
        private String bundleKey;

        public Builder setLanguage(String language) { this.language = language; return this; }
        public Builder setInstructionTimer(int seconds) { this.instructionTimer = seconds; return this; }
        public Builder setNumberOfInstructions(int count) { this.numberOfInstructions = count; return this; }
        public Builder setFrontTransactionId(String id) { this.frontTransactionId = id; return this; }
        public Builder setFaceMatchImage(byte[] image) { this.faceMatchImage = image; return this; }
        public Builder faceMatchOnlyMode(boolean on) { this.faceMatchOnlyMode = on; return this; }
        public Builder enableSecondChanceFallback(boolean on) { this.secondChanceFallback = on; return this; }
        public Builder withoutSmile() { smile = false; return this; }
        public Builder withoutLookLeft() { lookLeft = false; return this; }
        public Builder withoutLookRight() { lookRight = false; return this; }
        public Builder withoutCloseEyes() { closeEyes = false; return this; }
        public Builder withoutVoiceOver() { voiceOver = false; return this; }
        public Builder showErrorDialogs(boolean show) { this.errorDialogs = show; return this; }
        public Builder setPrimaryColor(int color) { this.primaryColor = color; return this; }
        public Builder setHeaders(Map<String, String> headers) { this.headers = headers; return this; }
        public Builder setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; return this; }
        public Builder setAccessToken(String accessToken) { this.accessToken = accessToken; return this; }
        public Builder setBundleKey(String bundleKey) { this.bundleKey = bundleKey; return this; }

        public void start(Activity activity, VIDVLivenessListener listener) {
            new Handler(Looper.getMainLooper()).post(() -> run(listener));
        }

        private void run(VIDVLivenessListener listener) {
            if (isBlank(baseUrl)) {
                listener.onLivenessResult(new BuilderError(ERROR_BASE_URL, "base url is blank"));
                return;
            } else if (isBlank(accessToken)) {
                listener.onLivenessResult(new BuilderError(ERROR_ACCESS_TOKEN, "access token is blank"));
                return;
            } else if (isBlank(bundleKey)) {
                listener.onLivenessResult(new BuilderError(ERROR_BUNDLE_KEY, "bundle key is blank"));
                return;
            }
            List<String> actions = new ArrayList<>();
            if (smile) actions.add("smile");
            if (lookLeft) actions.add("look_left");
            if (lookRight) actions.add("look_right");
            if (closeEyes) actions.add("close_eyes");
            if (numberOfInstructions != null && numberOfInstructions < actions.size()) {
                actions = actions.subList(0, numberOfInstructions);
            }
            for (int i = 0; i < actions.size(); i++) {
                listener.onLivenessResult(new CapturedActions(faceImage(i)));
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("actions", actions);
            result.put("faceMatchImage", faceMatchImage != null);
            result.put("frontTransactionId", frontTransactionId != null);
            listener.onLivenessResult(new Success(result));
        }

        /** A small image standing for the face captured during the nth action, one colour each. */
        private static String faceImage(int n) {
            Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            face.eraseColor(Color.rgb(200, 120 + 30 * n, 120));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            face.compress(Bitmap.CompressFormat.PNG, 100, png);
            return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        }

        private static boolean isBlank(String value) {
            return value == null || value.trim().isEmpty();
        }
    }
}
