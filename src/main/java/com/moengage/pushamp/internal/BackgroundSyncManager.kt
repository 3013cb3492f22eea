/*
 * The push-amp background sync: for each SDK instance whose SDK, storage and API calls and
 * push-amp are enabled, while the app is not in the foreground, its controller fetches and posts
 * the waiting campaigns.
 */
package com.moengage.pushamp.internal

import android.content.Context
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.global.GlobalState

object BackgroundSyncManager {

    private const val tag = "PushAmp_5.2.2_BackgroundSyncManager"

    fun onBackgroundSync(context: Context) {
        SdkInstanceManager.getAllInstances().values.forEach { instance ->
            if (GlobalState.isForeground() || !instance.config.isPushAmpEnabled ||
                !CoreInternalHelper.isStorageAndAPICallEnabled(context, instance)
            ) {
                instance.logger.log { "$tag onBackgroundSync() : not syncing" }
                return@forEach
            }
            PushAmpInstanceProvider.getControllerForInstance(instance).syncCampaigns(context)
        }
    }
}
