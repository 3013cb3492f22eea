/*
 * Stand-in for the liveness SDK (not served): one action was done; detectedFace is the face image
 * captured for it, as Base64 PNG.
 */
package me.galnolix.vidvlivenesssdk.sdk;

public class CapturedActions extends VIDVLivenessResponse {
    public final String detectedFace;

    public CapturedActions(String detectedFace) {
        this.detectedFace = detectedFace;
    }
}
