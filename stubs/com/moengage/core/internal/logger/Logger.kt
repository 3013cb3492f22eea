/*
 * Stand-in for the core SDK (com.moengage.core, not served): its logger, writing to
 * android.util.Log. Levels are those of com.moengage.core.LogLevel.
 */
package com.moengage.core.internal.logger

import android.util.Log
import com.moengage.core.LogLevel

class Logger(private val tag: String) {

    fun log(logLevel: Int = LogLevel.VERBOSE, throwable: Throwable? = null, message: () -> String) {
        write(tag, logLevel, throwable, message)
    }

    companion object {
        fun print(logLevel: Int = LogLevel.VERBOSE, throwable: Throwable? = null, message: () -> String) {
            write("MoEngage", logLevel, throwable, message)
        }

        private fun write(tag: String, logLevel: Int, throwable: Throwable?, message: () -> String) {
            if (logLevel == LogLevel.ERROR) Log.e(tag, message(), throwable) else Log.v(tag, message(), throwable)
        }
    }
}
