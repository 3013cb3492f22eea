/*
 * The rtt module's campaign model: a trigger campaign with its show state, and the
 * do-not-disturb window.
 */
package com.moengage.rtt.internal.model

import org.json.JSONObject

/** How often and when a campaign was last shown. */
class CampaignState(var lastShowTime: Long, var showCount: Long)

/**
 * The quiet hours in which no campaign is shown, as minutes of the day (start 1320 and end 420
 * are 22:00 to 07:00); -1 at either end means none.
 */
class DndTime(val startTime: Long, val endTime: Long)

/**
 * A campaign shown when its event is tracked. payload holds its rules: conditions (attribute
 * values the event must carry), max_count and minimum_delay (show limits), delay (before showing),
 * and notification (its own notification, shown offline). notificationPayload is the notification
 * fetched for the campaign when an event triggers it; it is not stored.
 */
class TriggerCampaign(
    var id: Long,
    val campaignId: String,
    val eventName: String,
    val payload: JSONObject,
    val status: String,
    val priority: Int,
    var expiry: Long,
    val lastUpdatedTime: Long,
    var state: CampaignState
) {
    var notificationPayload: JSONObject? = null

    override fun toString(): String = "TriggerCampaign(campaignId=$campaignId, eventName=$eventName, priority=$priority)"

    companion object {
        /** A campaign as the campaign server sends it. */
        fun fromJson(json: JSONObject): TriggerCampaign = TriggerCampaign(
            id = -1,
            campaignId = json.getString("campaign_id"),
            eventName = json.getString("event_name"),
            payload = json,
            status = json.optString("status", "active"),
            priority = json.optInt("priority"),
            expiry = json.optLong("expiry_time", -1),
            lastUpdatedTime = json.optLong("last_updated_time"),
            state = CampaignState(0, 0)
        )
    }
}
