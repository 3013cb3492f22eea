/*
 * Stand-in for the liveness SDK (not served): the base of every result handed to the listener.
 */
package me.galnolix.vidvlivenesssdk.sdk;

public abstract class VIDVLivenessResponse {
}
