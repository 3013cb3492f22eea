/*
 * Carries one session's settings from the Builder to the rest of the SDK. Builder.start stores its
 * config in a static slot that screens and calls read through getInstance, checks the required
 * connection values, and then begins session initialisation. When that succeeds, it saves the
 * session data and opens the host activity. The server's answer can later set the three rights
 * flags through their setters. Several getters return fixed values, whatever the builder was
 * given.
 */
package me.galnolix.vidvocrsdk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Base64;

import java.io.InputStream;
import java.util.Map;

import me.galnolix.vidvocrsdk.OCRHostActivity;
import me.galnolix.vidvocrsdk.R;
import me.galnolix.vidvocrsdk.ui.VIDVInitializeSession;
import me.galnolix.vidvocrsdk.ui.VIDVInitializeSessionData;
import me.galnolix.vidvocrsdk.viewmodel.VIDVLogListener;

/**
 * The settings of one OCR session, made by the Builder. The one started last is the instance that
 * the SDK's screens and network calls read.
 */
public class VIDVOCRConfig {
    /**
     * Replaced on every start, before validation, so even a rejected configuration becomes the
     * current one.
     */
    private static VIDVOCRConfig instance;

    private String language;
    private boolean documentVerification;
    private boolean reviewData;
    private boolean captureOnlyMode;
    private boolean manualCaptureMode;
    private boolean previewCapturedImage;
    private boolean collectUserInfo;
    private boolean advancedConfidence;
    private boolean professionAnalysis;
    private boolean documentVerificationPlus;
    private boolean debugMode;
    /**
     * Null means neither custom nor disabled, so the SDK's own logo applies.
     */
    private VIDVLogo logo;
    private Map<String, String> headers;
    private InputStream certificate;
    /**
     * Boxed so that null can mean no colour was set; any int, 0 included, counts as custom once
     * set.
     */
    private Integer primaryColor;
    private boolean detectionByModel;
    private String baseUrl;
    private String accessToken;
    private String bundleKey;
    private VIDVLogListener logsListener;
    private VIDVOCRListener listener;
    private VIDVInitializeSessionData initializeSessionData;
    /**
     * These three stay false until the server's answer is applied through their setters.
     */
    private boolean canCustomColor;
    private boolean canDisableLogo;
    private boolean canCustomLogo;
    /** Set by no builder call, so the default UI is used. */
    private UIConfig uiConfig;

    /**
     * Null until the first Builder.start.
     */
    public static VIDVOCRConfig getInstance() {
        return instance;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean getDocumentVerification() {
        return documentVerification;
    }

    public boolean getReviewData() {
        return reviewData;
    }

    public boolean isPreviewCapturedImage() {
        return previewCapturedImage;
    }

    public boolean isManualCaptureMode() {
        return manualCaptureMode;
    }

    public boolean isAdvancedConfidence() {
        return advancedConfidence;
    }

    public boolean isProfessionAnalysis() {
        return professionAnalysis;
    }

    public boolean isDocumentVerificationPlus() {
        return documentVerificationPlus;
    }

    /** No builder call turns document liveness on. */
    public boolean isDocumentLiveness() {
        return false;
    }

    /** No builder call turns the server's data validation on. */
    public boolean getDataValidation() {
        return false;
    }

    /**
     * Always false here, like the other fixed getters.
     */
    public boolean getReturnValidationError() {
        return false;
    }

    /** The primary colour given, or the SDK's blue. */
    public int getPrimaryColor() {
        // Falls back to RGB (31, 78, 156) when no colour was given.
        return primaryColor != null ? primaryColor : Color.rgb(31, 78, 156);
    }

    /** Black or white, whichever reads better on the given background colour. */
    public int getColorForText(int background) {
        // Weights the channels by their perceived brightness. White gives 255, above 150, so the
        // text is black. The fallback blue gives 0.299×31 + 0.587×78 + 0.114×156 ≈ 72.8, so the
        // text is white.
        double luminance = 0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    public boolean isCustomColor() {
        // Says only that a colour was set, not whether the server allows it; CanCustomColor holds
        // that separately.
        return primaryColor != null;
    }

    /** No builder call sets a custom font. */
    public boolean isCustomFont() {
        return false;
    }

    public int getCustomFont() {
        return 0;
    }

    public boolean isCustomLogo() {
        // Both logo checks are false for a null logo.
        return logo instanceof VIDVLogo.ByteArrayLogo;
    }

    public boolean isDisableLogo() {
        return logo instanceof VIDVLogo.Empty;
    }

    /** The custom logo as Base64, or null. */
    public String getLogoImage() {
        // NO_WRAP keeps the Base64 text on one line.
        return isCustomLogo() ? Base64.encodeToString(((VIDVLogo.ByteArrayLogo) logo).bytes, Base64.NO_WRAP) : null;
    }

    /** The SDK's own logo, shown when a custom one cannot be shown. */
    public int getLogoResourceID() {
        return R.drawable.vidv_ocr_logo;
    }

    public boolean isUiIsCustomsied() {
        return uiConfig != null;
    }

    public UIConfig getUiConfig() {
        return uiConfig;
    }

    /** Whether the server lets this bundle use a custom colour (and font). */
    public boolean CanCustomColor() {
        return canCustomColor;
    }

    public boolean CanDisableLogo() {
        return canDisableLogo;
    }

    public boolean CanCustomLogo() {
        return canCustomLogo;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getBundleKey() {
        return bundleKey;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public InputStream getCertificate() {
        return certificate;
    }

    public boolean getCaptureOnlyMode() {
        return captureOnlyMode;
    }

    public boolean isCollectUserInfo() {
        return collectUserInfo;
    }

    public VIDVOCRListener getVIDVOCRListener() {
        return listener;
    }

    public VIDVLogListener getLogsListener() {
        return logsListener;
    }

    public VIDVInitializeSessionData getInitializeSessionData() {
        return initializeSessionData;
    }

    public void setInitializeSessionData(VIDVInitializeSessionData initializeSessionData) {
        this.initializeSessionData = initializeSessionData;
    }

    public void setCanCustomColor(Boolean canCustomColor) {
        // A null from the server counts as false, as in the two setters below.
        this.canCustomColor = Boolean.TRUE.equals(canCustomColor);
    }

    public void setCanDisableLogo(Boolean canDisableLogo) {
        this.canDisableLogo = Boolean.TRUE.equals(canDisableLogo);
    }

    public void setCanCustomLogo(Boolean canCustomLogo) {
        this.canCustomLogo = Boolean.TRUE.equals(canCustomLogo);
    }

    public static class Builder {
        /**
         * Each Builder fills one config; calling start twice on the same Builder reuses that one
         * object.
         */
        private final VIDVOCRConfig config = new VIDVOCRConfig();

        public Builder setLanguage(String language) { config.language = language; return this; }
        public Builder setDocumentVerification(boolean on) { config.documentVerification = on; return this; }
        public Builder setReviewData(boolean on) { config.reviewData = on; return this; }
        public Builder setCaptureOnlyMode(boolean on) { config.captureOnlyMode = on; return this; }
        public Builder setManualCaptureMode(boolean on) { config.manualCaptureMode = on; return this; }
        public Builder setPreviewCapturedImage(boolean on) { config.previewCapturedImage = on; return this; }
        public Builder setCollectUserInfo(boolean on) { config.collectUserInfo = on; return this; }
        public Builder setAdvancedConfidence(boolean on) { config.advancedConfidence = on; return this; }
        public Builder setProfessionAnalysis(boolean on) { config.professionAnalysis = on; return this; }
        public Builder setDocumentVerificationPlus(boolean on) { config.documentVerificationPlus = on; return this; }
        public Builder setDebugModeOn(boolean on) { config.debugMode = on; return this; }
        public Builder setLogo(VIDVLogo logo) { config.logo = logo; return this; }
        public Builder setHeaders(Map<String, String> headers) { config.headers = headers; return this; }
        /**
         * Kept as given; the stream is not read here.
         */
        public Builder setSSLCertificate(InputStream certificate) { config.certificate = certificate; return this; }
        public Builder setPrimaryColor(int color) { config.primaryColor = color; return this; }
        public Builder setDetectionByModel(boolean on) { config.detectionByModel = on; return this; }
        public Builder setBaseUrl(String baseUrl) { config.baseUrl = baseUrl; return this; }
        public Builder setAccessToken(String accessToken) { config.accessToken = accessToken; return this; }
        public Builder setBundleKey(String bundleKey) { config.bundleKey = bundleKey; return this; }
        public Builder setLogsListener(VIDVLogListener listener) { config.logsListener = listener; return this; }

        /**
         * Makes this config the instance and starts the session on the activity, then, once it has
         * started, the OCR screens; a blank base URL, access token or bundle key answers a
         * BuilderError instead.
         */
        public void start(Activity activity, VIDVOCRListener listener) {
            // Stored so that later screens can reach the caller through getVIDVOCRListener.
            config.listener = listener;
            instance = config;
            // Checked in order: base URL, access token, bundle key. Only the first blank value is
            // reported. For example, a base URL of spaces together with a null token gives only
            // the missing base URL error.
            if (isBlank(config.baseUrl)) {
                listener.onOCRResult(new BuilderError(VIDVOCRConstants.VIDV_OCR_ERROR_MISSING_BASE_URL, "base url is blank"));
            } else if (isBlank(config.accessToken)) {
                listener.onOCRResult(new BuilderError(VIDVOCRConstants.VIDV_OCR_ERROR_MISSING_ACCESS_TOKEN, "access token is blank"));
            } else if (isBlank(config.bundleKey)) {
                listener.onOCRResult(new BuilderError(VIDVOCRConstants.VIDV_OCR_ERROR_MISSING_BUNDLE_KEY, "bundle key is blank"));
            } else {
                // When success is false, this callback saves nothing and opens no screen.
                new VIDVInitializeSession().start(activity, config, (success, sessionData) -> {
                    if (success) {
                        // Saved on the instance before the host activity starts, so that activity
                        // can read the session data through getInstance.
                        config.setInitializeSessionData(sessionData);
                        activity.startActivity(new Intent(activity, OCRHostActivity.class));
                    }
                });
            }
        }

        private static boolean isBlank(String value) {
            // trim drops leading and trailing spaces and control characters, so a value of only
            // spaces counts as blank.
            return value == null || value.trim().isEmpty();
        }
    }
}
