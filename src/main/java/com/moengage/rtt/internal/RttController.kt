/*
 * The rtt module's work for one SDK instance: the background sync of its trigger campaigns.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import com.moengage.rtt.internal.model.DndTime
import com.moengage.rtt.internal.model.TriggerCampaign

internal class RttController(private val sdkInstance: SdkInstance) {

    private val tag = "RTT_3.4.2_RttController"

    /**
     * When the SDK and its storage and API calls are enabled, fetches the campaigns from the
     * campaign server and stores them, deletes the expired ones, keeps the global delay, the
     * do-not-disturb window and the sync time, and refreshes the trigger-event cache. Any error
     * is logged and not thrown.
     */
    fun onBackgroundSync(context: Context) {
        try {
            val repository = RttInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            if (!repository.isSdkEnabled() || !repository.isStorageAndAPICallEnabled()) {
                sdkInstance.logger.log { "$tag onBackgroundSync() : SDK or API calls disabled, not syncing." }
                return
            }
            val response = repository.syncCampaigns() ?: return
            val campaigns = response.optJSONArray("campaigns")
            repository.addOrUpdateCampaigns(List(campaigns?.length() ?: 0) { TriggerCampaign.fromJson(campaigns!!.getJSONObject(it)) })
            val now = currentMillis()
            repository.deleteExpiredCampaigns(now)
            repository.storeGlobalDelay(response.optLong("global_delay"))
            val dnd = response.optJSONObject("dnd")
            repository.storeDndTime(DndTime(dnd?.optLong("start", -1) ?: -1, dnd?.optLong("end", -1) ?: -1))
            repository.storeLastSyncTime(now)
            repository.cache.triggerEvents = repository.getTriggerEvents()
            sdkInstance.logger.log { "$tag onBackgroundSync() : synced ${campaigns?.length() ?: 0} campaigns" }
        } catch (exception: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, exception) { "$tag onBackgroundSync() : " }
        }
    }
}
