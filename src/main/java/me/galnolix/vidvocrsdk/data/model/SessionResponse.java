package me.galnolix.vidvocrsdk.data.model;

/** The decrypted answer to session init: the server's public key, the session id and UI rights. */
public class SessionResponse {
    private String publicKey;
    private String sessionId;
    private Boolean canCustomColor;
    private Boolean canDisableLogo;
    private Boolean canCustomLogo;

    /** Looks up a hidden string; the strings stay hidden, so each comes back as given. */
    public static String decode(String key) {
        return key;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Boolean getCanCustomColor() {
        return canCustomColor;
    }

    public Boolean getCanDisableLogo() {
        return canDisableLogo;
    }

    public Boolean getCanCustomLogo() {
        return canCustomLogo;
    }
}
