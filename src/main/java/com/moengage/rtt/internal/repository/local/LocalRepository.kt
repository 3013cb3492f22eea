/*
 * The rtt module's local storage: timing values and the stored trigger campaigns.
 */
package com.moengage.rtt.internal.repository.local

import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.rtt.internal.model.DndTime
import com.moengage.rtt.internal.model.TriggerCampaign

/**
 * RttRepository implements this interface by delegating to the LocalRepositoryImpl that
 * RttInstanceProvider builds, so each method here can also be called on the repository.
 */
internal interface LocalRepository {
    fun storeLastSyncTime(time: Long)
    fun getLastSyncTime(): Long
    fun storeLastShowTime(time: Long)
    fun getLastShowTime(): Long
    fun storeGlobalDelay(time: Long)
    fun getGlobalDelay(): Long
    /**
     * The background sync stores -1 at either end when the server sends no do-not-disturb window.
     */
    fun storeDndTime(dndTime: DndTime)
    fun getDndTime(): DndTime
    fun updateCampaignState(campaign: TriggerCampaign): Int
    fun clearData()
    fun getActiveCampaignIds(): Set<String>
    /**
     * The background sync passes the current time in milliseconds.
     */
    fun deleteExpiredCampaigns(expiryTime: Long): Int
    /**
     * The repository's cache is filled from this when the repository is built and again after each
     * sync.
     */
    fun getTriggerEvents(): Set<String>
    fun addOrUpdateCampaigns(campaigns: List<TriggerCampaign>)
    fun getBaseRequest(): BaseRequest
    fun getCampaignsForEvent(eventName: String): List<TriggerCampaign>
    fun getCampaignById(campaignId: String): TriggerCampaign?
    fun isSdkEnabled(): Boolean
    fun isStorageAndAPICallEnabled(): Boolean
}
