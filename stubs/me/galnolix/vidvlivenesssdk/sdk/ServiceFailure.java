/*
 * Stand-in for the liveness SDK (not served): the liveness service failed.
 */
package me.galnolix.vidvlivenesssdk.sdk;

import java.util.Map;

public class ServiceFailure extends VIDVLivenessResponse {
    public final int errorCode;
    public final String errorMessage;
    public final Map<String, Object> vidvLivenessResult;

    public ServiceFailure(int errorCode, String errorMessage, Map<String, Object> vidvLivenessResult) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.vidvLivenessResult = vidvLivenessResult;
    }
}
