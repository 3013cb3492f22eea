/*
 * Names the int error codes that the SDK's failure results carry, so a caller compares a result's
 * getCode() against these constants.
 */
package me.galnolix.vidvocrsdk.sdk;

/** The error codes of BuilderError and ServiceFailure. */
public final class VIDVOCRConstants {
    /**
     * Codes 8001 to 8003 form one block of missing inputs; the others start at 8101 and rise by
     * one, so a new code takes the next free number in its block. No two values repeat.
     */
    public static final int VIDV_OCR_ERROR_MISSING_BASE_URL = 8001;
    public static final int VIDV_OCR_ERROR_MISSING_ACCESS_TOKEN = 8002;
    public static final int VIDV_OCR_ERROR_MISSING_BUNDLE_KEY = 8003;
    /**
     * From here each code is named after the case it reports, such as denied camera access or a
     * server failure.
     */
    public static final int VIDV_OCR_ERROR_CAMERA_ACCESS_DENIED = 8101;
    public static final int VIDV_OCR_ERROR_DATA_EXTRACTION_FAILED = 8102;
    public static final int VIDV_OCR_ERROR_DATA_VALIDATION_FAILED = 8103;
    public static final int VIDV_OCR_ERROR_DOCUMENT_VERIFICATION_FAILED = 8104;
    public static final int VIDV_OCR_ERROR_FINE_LOCATION_PERMISSION_NOT_GRANTED = 8105;
    public static final int VIDV_OCR_ERROR_INVALID_ACCESS_TOKEN = 8106;
    public static final int VIDV_OCR_ERROR_INVALID_SSL_CERTIFICATE = 8107;
    public static final int VIDV_OCR_ERROR_NO_INTERNET = 8108;
    public static final int VIDV_OCR_ERROR_SECURITY_ERROR = 8109;
    public static final int VIDV_OCR_ERROR_SERVER = 8110;
    public static final int VIDV_OCR_ERROR_SERVER_DECRYPTION_FAILURE = 8111;
    public static final int VIDV_OCR_ERROR_SERVER_ENCRYPTION_FAILURE = 8112;
    public static final int VIDV_OCR_ERROR_SERVER_ERROR = 8113;
    public static final int VIDV_OCR_ERROR_SERVER_NOT_FOUND = 8114;
    public static final int VIDV_OCR_ERROR_SERVER_UNHANDLED_STATUS = 8115;
    public static final int VIDV_OCR_ERROR_SESSION_EXPIRED_UNAUTHORIZED = 8116;

    /**
     * Holds only constants, so it is never instantiated.
     */
    private VIDVOCRConstants() {
    }
}
