/*
 * Stand-in for the core SDK (com.moengage.core, not served): whether the app is in the foreground,
 * as LifecycleManager last saw it.
 */
package com.moengage.core.internal.global

object GlobalState {
    @Volatile
    private var foreground = false

    fun isForeground(): Boolean = foreground

    internal fun setForeground(foreground: Boolean) {
        this.foreground = foreground
    }
}
