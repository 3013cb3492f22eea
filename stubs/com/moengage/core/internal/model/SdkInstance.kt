/*
 * Stand-in for the core SDK (com.moengage.core, not served): one SDK instance (an app id) with its
 * logger, its task handler and the settings that the core and the modules read.
 */
package com.moengage.core.internal.model

import com.moengage.core.internal.executor.TaskHandler
import com.moengage.core.internal.logger.Logger

class SdkInstance(val instanceId: String, val config: SdkConfig) {
    val logger = Logger("MoEngage_$instanceId")
    val taskHandler = TaskHandler()
}

/**
 * The settings of an instance: whether the SDK and its storage and network calls are enabled, the
 * base URL of the campaign server, and the rtt and push-amp module settings.
 */
class SdkConfig @JvmOverloads constructor(
    var baseUrl: String,
    var isSdkEnabled: Boolean = true,
    var isStorageAndAPICallEnabled: Boolean = true,
    var isRttEnabled: Boolean = true,
    var isRttBackgroundSyncEnabled: Boolean = true,
    var rttSyncInterval: Long = 15 * 60 * 1000L,
    var isPushAmpEnabled: Boolean = true
)
