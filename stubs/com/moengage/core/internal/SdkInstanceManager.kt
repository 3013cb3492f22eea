/*
 * Stand-in for the core SDK (com.moengage.core, not served): the SDK instances the app has
 * initialised, by instance id.
 */
package com.moengage.core.internal

import com.moengage.core.internal.model.SdkInstance
import java.util.concurrent.ConcurrentHashMap

object SdkInstanceManager {
    private val instances = ConcurrentHashMap<String, SdkInstance>()

    fun addInstance(sdkInstance: SdkInstance) {
        instances[sdkInstance.instanceId] = sdkInstance
    }

    fun getAllInstances(): Map<String, SdkInstance> = instances
}
