/*
 * Stand-in for the liveness SDK (not served): the check ended; the result says what was checked.
 */
package me.galnolix.vidvlivenesssdk.sdk;

import java.util.Map;

public class Success extends VIDVLivenessResponse {
    public final Map<String, Object> vidvLivenessResult;

    public Success(Map<String, Object> vidvLivenessResult) {
        this.vidvLivenessResult = vidvLivenessResult;
    }
}
