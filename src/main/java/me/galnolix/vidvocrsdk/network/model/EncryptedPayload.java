package me.galnolix.vidvocrsdk.network.model;

/**
 * An encrypted message of the OCR server: data encrypted with an AES key, and that key encrypted
 * with the receiver's RSA public key, both Base64.
 */
public class EncryptedPayload {
    private String encryptedKey;
    private String encryptedData;

    public EncryptedPayload(String encryptedKey, String encryptedData) {
        this.encryptedKey = encryptedKey;
        this.encryptedData = encryptedData;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public String getEncryptedData() {
        return encryptedData;
    }
}
