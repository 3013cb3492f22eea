/*
 * Turns trigger campaigns into DEVICE_TRIGGERS rows and back.
 */
package com.moengage.rtt.internal.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.moengage.core.internal.model.SdkInstance
import com.moengage.rtt.internal.model.CampaignState
import com.moengage.rtt.internal.model.TriggerCampaign
import org.json.JSONObject

internal class MarshallingHelper(private val context: Context, private val sdkInstance: SdkInstance) {

    /** The row of the campaign; a campaign not yet stored (id -1) gets its row id from SQLite. */
    fun getContentValues(campaign: TriggerCampaign): ContentValues = ContentValues().apply {
        if (campaign.id != -1L) put("_id", campaign.id)
        put("campaign_id", campaign.campaignId)
        put("event_name", campaign.eventName)
        put("payload", campaign.payload.toString())
        put("status", campaign.status)
        put("priority", campaign.priority)
        put("expiry_time", campaign.expiry)
        put("last_updated_time", campaign.lastUpdatedTime)
        put("last_show_time", campaign.state.lastShowTime)
        put("show_count", campaign.state.showCount)
    }

    /** The campaigns of the cursor's rows, from the row it is on (or the first one) to the last. */
    fun campaignsFromCursor(cursor: Cursor): List<TriggerCampaign> {
        val campaigns = mutableListOf<TriggerCampaign>()
        if (cursor.position < 0 && !cursor.moveToFirst()) return campaigns
        do {
            campaigns.add(campaignFromCursor(cursor))
        } while (cursor.moveToNext())
        return campaigns
    }

    /** The campaign of the cursor's current row. */
    fun campaignFromCursor(cursor: Cursor): TriggerCampaign = TriggerCampaign(
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
        campaignId = cursor.getString(cursor.getColumnIndexOrThrow("campaign_id")),
        eventName = cursor.getString(cursor.getColumnIndexOrThrow("event_name")),
        payload = JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("payload"))),
        status = cursor.getString(cursor.getColumnIndexOrThrow("status")),
        priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority")),
        expiry = cursor.getLong(cursor.getColumnIndexOrThrow("expiry_time")),
        lastUpdatedTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_updated_time")),
        state = CampaignState(
            cursor.getLong(cursor.getColumnIndexOrThrow("last_show_time")),
            cursor.getLong(cursor.getColumnIndexOrThrow("show_count"))
        )
    )
}
