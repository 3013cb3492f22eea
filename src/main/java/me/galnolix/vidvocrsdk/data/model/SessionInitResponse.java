package me.galnolix.vidvocrsdk.data.model;

/** The decrypted answer to session start: the internal session id. */
public class SessionInitResponse {
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
