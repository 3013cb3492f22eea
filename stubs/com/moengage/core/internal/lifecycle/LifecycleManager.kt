/*
 * Stand-in for the core SDK (com.moengage.core, not served): follows the app going to the
 * foreground and the background, and calls each background listener when it goes to the
 * background.
 */
package com.moengage.core.internal.lifecycle

import android.content.Context
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import java.util.concurrent.CopyOnWriteArrayList

object LifecycleManager {
    private val backgroundListeners = CopyOnWriteArrayList<AppBackgroundListenerInternal>()

    fun addBackgroundListener(listener: AppBackgroundListenerInternal) {
        backgroundListeners.add(listener)
    }

    fun onAppForeground() {
        GlobalState.setForeground(true)
    }

    fun onAppBackground(context: Context) {
        GlobalState.setForeground(false)
        backgroundListeners.forEach { it.onAppBackground(context) }
    }
}
