/*
 * Stand-in for the liveness SDK (not served): the builder was given an unusable configuration.
 */
package me.galnolix.vidvlivenesssdk.sdk;

public class BuilderError extends VIDVLivenessResponse {
    public final int errorCode;
    public final String errorMessage;

    public BuilderError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
