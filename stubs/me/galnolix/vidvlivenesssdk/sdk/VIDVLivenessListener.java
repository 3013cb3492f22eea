/*
 * Stand-in for the liveness SDK (a camera-and-server product, not served): the listener that
 * receives each captured action and the final result.
 */
package me.galnolix.vidvlivenesssdk.sdk;

import androidx.annotation.NonNull;

public interface VIDVLivenessListener {
    void onLivenessResult(@NonNull VIDVLivenessResponse response);
}
