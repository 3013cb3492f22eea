/*
 * Initializes the RTT module once by registering itself as an app-background listener. On each
 * background callback it asks BackgroundSyncManager to schedule the sync.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import com.moengage.core.internal.logger.Logger

/**
 * Initializes RTT module.
 */
internal object RttModuleManager : AppBackgroundListenerInternal {

    private var hasInitialised = false
    private val tag = "RTT_3.4.2_RttModuleManager"
    private val lock = Any()

    /**
     * Module initialization method to be called.
     * @suppress
     */
    fun initialiseModule() {
        // The unlocked read skips the lock on later calls; the second check inside the lock stops
        // two racing threads from registering the listener twice.
        if (hasInitialised) {
            return
        }
        synchronized(lock) {
            if (hasInitialised) {
                return
            }
            Logger.print { "$tag initialiseModule() : Initialising Rtt module" }
            LifecycleManager.addBackgroundListener(this)
            // The flag is set only after registration, so a throw from addBackgroundListener
            // leaves the module uninitialised for a later call.
            hasInitialised = true
        }
    }

    override fun onAppBackground(context: Context) {
        Logger.print { "$tag onAppBackground() : " }
        BackgroundSyncManager.scheduleBackgroundSync(context)
    }
}
