/*
 * One rtt repository and one controller per SDK instance.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.rtt.internal.repository.RttRepository
import com.moengage.rtt.internal.repository.local.LocalRepositoryImpl

/**
 * Both maps are keyed by instanceId, so each SDK instance gets one repository and one controller,
 * built on its first request and then reused.
 */
internal object RttInstanceProvider {
    private val repositories = mutableMapOf<String, RttRepository>()
    private val controllers = mutableMapOf<String, RttController>()

    /**
     * getOrPut on a plain mutable map is not atomic, so the lock stops two threads from building
     * two repositories for one instance.
     */
    @Synchronized
    fun getRepositoryForInstance(context: Context, sdkInstance: SdkInstance): RttRepository =
        repositories.getOrPut(sdkInstance.instanceId) {
            // The repository keeps only the application context, never the context the caller
            // passed.
            val appContext = context.applicationContext
            RttRepository(sdkInstance, LocalRepositoryImpl(appContext, DataAccessor(appContext, sdkInstance), sdkInstance))
        }

    @Synchronized
    fun getControllerForInstance(sdkInstance: SdkInstance): RttController =
        controllers.getOrPut(sdkInstance.instanceId) { RttController(sdkInstance) }
}
