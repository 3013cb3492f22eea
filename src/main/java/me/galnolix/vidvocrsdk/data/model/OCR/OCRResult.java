package me.galnolix.vidvocrsdk.data.model.OCR;

/** The decrypted answer to one capture's data extraction. */
public class OCRResult {
    private String transactionId;

    public String getTransactionId() {
        return transactionId;
    }
}
