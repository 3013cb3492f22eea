package me.galnolix.vidvocrsdk.ui;

import java.security.PrivateKey;
import java.security.PublicKey;

/** The keys and ids of a started session, which the SDK's screens use for their calls. */
public class VIDVInitializeSessionData {
    private String sessionId;
    private String internalSessionId;
    private PrivateKey rsaPrivateKey;
    private PublicKey publicKey;
    private byte[] aes256Key;
    private byte[] encryptedAES256Key;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getInternalSessionId() {
        return internalSessionId;
    }

    public void setInternalSessionId(String internalSessionId) {
        this.internalSessionId = internalSessionId;
    }

    public PrivateKey getRSAPrivateKey() {
        return rsaPrivateKey;
    }

    public void setRSAPrivateKey(PrivateKey rsaPrivateKey) {
        this.rsaPrivateKey = rsaPrivateKey;
    }

    /** The server's public key. */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getAES256Key() {
        return aes256Key;
    }

    public void setAES256Key(byte[] aes256Key) {
        this.aes256Key = aes256Key;
    }

    public byte[] getEncryptedAES256Key() {
        return encryptedAES256Key;
    }

    public void setEncryptedAES256Key(byte[] encryptedAES256Key) {
        this.encryptedAES256Key = encryptedAES256Key;
    }
}
