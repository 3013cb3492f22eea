/*
 * Stand-in for the core SDK (com.moengage.core, not served): the instance's status as the core
 * keeps it, from the instance's settings.
 */
package com.moengage.core.internal

import android.content.Context
import com.moengage.core.internal.model.SdkInstance

class SdkStatus(val isEnabled: Boolean)

object CoreInternalHelper {
    fun getSdkStatus(context: Context, sdkInstance: SdkInstance): SdkStatus = SdkStatus(sdkInstance.config.isSdkEnabled)

    fun isStorageAndAPICallEnabled(context: Context, sdkInstance: SdkInstance): Boolean =
        sdkInstance.config.isSdkEnabled && sdkInstance.config.isStorageAndAPICallEnabled
}
