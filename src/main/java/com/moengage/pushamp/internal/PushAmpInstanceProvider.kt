/*
 * One push-amp controller per SDK instance.
 */
package com.moengage.pushamp.internal

import com.moengage.core.internal.model.SdkInstance

object PushAmpInstanceProvider {
    /**
     * Keyed by instanceId; entries are never removed.
     */
    private val controllers = mutableMapOf<String, PushAmpController>()

    /**
     * Synchronized so that concurrent callers for one id share a single controller and its sync
     * state.
     */
    @Synchronized
    fun getControllerForInstance(sdkInstance: SdkInstance): PushAmpController =
        controllers.getOrPut(sdkInstance.instanceId) { PushAmpController(sdkInstance) }
}
