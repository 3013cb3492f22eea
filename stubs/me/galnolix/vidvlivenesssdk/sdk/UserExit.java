/*
 * Stand-in for the liveness SDK (not served): the user left the check at the given step.
 */
package me.galnolix.vidvlivenesssdk.sdk;

import java.util.Map;

public class UserExit extends VIDVLivenessResponse {
    public final String step;
    public final Map<String, Object> vidvLivenessResult;

    public UserExit(String step, Map<String, Object> vidvLivenessResult) {
        this.step = step;
        this.vidvLivenessResult = vidvLivenessResult;
    }
}
