/*
 * The rtt module's repository for one SDK instance: its local storage, a cache of the trigger
 * events, and the calls to the campaign server (campaign sync and payload).
 */
package com.moengage.rtt.internal.repository

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import com.moengage.rtt.internal.Evaluator
import com.moengage.rtt.internal.model.TriggerCampaign
import com.moengage.rtt.internal.repository.local.LocalRepository
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/** The trigger events of the stored active campaigns, as last read from storage. */
internal class RttCache {
    @Volatile
    var triggerEvents: Set<String> = emptySet()
}

/** The campaign server's answer for a triggered campaign. */
internal class CampaignPayload(
    val isUserInSegment: Boolean,
    val shouldShowNotification: Boolean,
    val notificationPayload: JSONObject?
)

internal class RttRepository(
    private val sdkInstance: SdkInstance,
    private val localRepository: LocalRepository
) : LocalRepository by localRepository {

    private val tag = "RTT_3.4.2_RttRepository"
    private val client = OkHttpClient()
    val cache = RttCache().apply { triggerEvents = localRepository.getTriggerEvents() }

    /** The first stored active campaign of the event, by priority, that may show now. */
    fun getCampaignToShow(eventName: String, attributes: JSONObject): TriggerCampaign? {
        val evaluator = Evaluator(sdkInstance.logger)
        val dndTime = getDndTime()
        val now = currentMillis()
        return getCampaignsForEvent(eventName).firstOrNull { campaign ->
            val reason = evaluator.whyNotShown(campaign, attributes, dndTime, now)
            if (reason != null) sdkInstance.logger.log { "$tag getCampaignToShow() : ${campaign.campaignId} not shown: $reason" }
            reason == null
        }
    }

    /** The campaign's payload for this datapoint from the campaign server, or null when it cannot be had. */
    fun getCampaignPayload(campaign: TriggerCampaign, datapoint: JSONObject): CampaignPayload? {
        val response = post("rtt/payload", JSONObject().put("campaign_id", campaign.campaignId).put("datapoint", datapoint))
            ?: return null
        return CampaignPayload(
            response.optBoolean("user_in_segment"),
            response.optBoolean("show_notification"),
            response.optJSONObject("notification")
        )
    }

    /** The campaigns, global delay and do-not-disturb window the server has since the last sync. */
    fun syncCampaigns(): JSONObject? = post("rtt/sync", JSONObject().put("last_sync_time", getLastSyncTime()))

    /** Posts the request with the base request to the campaign server; null unless it answers 200. */
    private fun post(path: String, request: JSONObject): JSONObject? {
        if (!isStorageAndAPICallEnabled()) throw NetworkRequestDisabledException()
        request.put("base_request", getBaseRequest().toJson())
        return try {
            client.newCall(
                Request.Builder().url(sdkInstance.config.baseUrl + path)
                    .post(RequestBody.create(MediaType.parse("application/json"), request.toString())).build()
            ).execute().use { response ->
                if (response.code() == 200) JSONObject(response.body()!!.string()) else {
                    sdkInstance.logger.log { "$tag post() : $path answered ${response.code()}" }
                    null
                }
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag post() : $path failed" }
            null
        }
    }
}
