/*
 * Handles the capture session's encrypted answer by decrypting it with the session's RSA private
 * key, then closes the loading dialog and reports the session data as ready.
 */
package me.galnolix.vidvocrsdk.ui;

import io.reactivex.functions.Consumer;
import me.galnolix.vidvocrsdk.R;
import me.galnolix.vidvocrsdk.network.model.EncryptedPayload;
import me.galnolix.vidvocrsdk.sdk.VIDVOCRConstants;
import me.galnolix.vidvocrsdk.util.CryptoUtils;

/** The capture session started (capture-only mode): the session is ready once its answer decrypts. */
class CaptureSessionConsumer implements Consumer<EncryptedPayload> {
    private final VIDVInitializeSession session;

    CaptureSessionConsumer(VIDVInitializeSession session) {
        this.session = session;
    }

    @Override
    public void accept(EncryptedPayload payload) {
        try {
            // The decrypted content is not kept; this only checks that the payload decrypts.
            CryptoUtils.decryptResponse(payload, session.sessionData.getRSAPrivateKey());
        } catch (Exception e) {
            session.reportFailure(VIDVOCRConstants.VIDV_OCR_ERROR_SERVER_DECRYPTION_FAILURE,
                    session.activity.getString(R.string.vidv_ocr_decryption_failure_msg) + e.getMessage());
            // Returning here keeps a failed decryption from also reporting success.
            return;
        }
        // A missing or finishing activity skips the dismiss, but the result below is reported
        // either way.
        if (session.activity != null && !session.activity.isFinishing()) {
            session.loadingDialog.dismiss();
        }
        session.result.onResult(true, session.sessionData);
    }
}
