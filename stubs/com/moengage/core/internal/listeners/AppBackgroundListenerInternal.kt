/*
 * Stand-in for the core SDK (com.moengage.core, not served): told when the app goes to the
 * background.
 */
package com.moengage.core.internal.listeners

import android.content.Context

interface AppBackgroundListenerInternal {
    fun onAppBackground(context: Context)
}
