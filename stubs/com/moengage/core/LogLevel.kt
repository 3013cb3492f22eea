/*
 * Stand-in for the core SDK (com.moengage.core, not served): the log levels.
 */
package com.moengage.core

object LogLevel {
    const val ERROR = 1
    const val VERBOSE = 5
}
