/*
 * The push-amp work for one SDK instance: fetching the campaigns waiting for the user from the
 * campaign server and posting them as notifications, and forgetting the user on logout.
 */
package com.moengage.pushamp.internal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.getBaseRequest
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class PushAmpController(private val sdkInstance: SdkInstance) {

    private val tag = "PushAmp_5.2.2_PushAmpController"
    private val client = OkHttpClient()

    /** Clears what push-amp keeps for the user who logs out: the last sync time. */
    fun onLogout(context: Context) {
        DataAccessor(context, sdkInstance).preference.removeKey(LAST_SYNC_TIME)
        sdkInstance.logger.log { "$tag onLogout() : last sync time cleared" }
    }

    /**
     * Fetches the campaigns waiting since the last sync (sending the base request and the last
     * sync time), posts each as a notification and keeps the new sync time; a failed fetch keeps
     * the old one.
     */
    fun syncCampaigns(context: Context) {
        val preference = DataAccessor(context, sdkInstance).preference
        val request = JSONObject().put("base_request", getBaseRequest(context, sdkInstance).toJson())
            .put("last_sync_time", preference.getLong(LAST_SYNC_TIME, 0))
        val response = client.newCall(
            Request.Builder().url(sdkInstance.config.baseUrl + "pushamp/sync")
                .post(RequestBody.create(MediaType.parse("application/json"), request.toString())).build()
        ).execute().use { response ->
            check(response.code() == 200) { "pushamp/sync answered ${response.code()}" }
            JSONObject(response.body()!!.string())
        }
        val campaigns = response.optJSONArray("campaigns")
        for (i in 0 until (campaigns?.length() ?: 0)) {
            post(context, campaigns!!.getJSONObject(i))
        }
        preference.putLong(LAST_SYNC_TIME, currentMillis())
        sdkInstance.logger.log { "$tag syncCampaigns() : posted ${campaigns?.length() ?: 0} campaigns" }
    }

    private fun post(context: Context, campaign: JSONObject) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Push-amp", NotificationManager.IMPORTANCE_DEFAULT))
        }
        manager.notify(
            campaign.optString("campaign_id").hashCode(),
            NotificationCompat.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(campaign.optString("title")).setContentText(campaign.optString("message"))
                .setAutoCancel(true).build()
        )
    }

    companion object {
        const val LAST_SYNC_TIME = "pushamp_last_sync_time"
        private const val CHANNEL = "moe_pushamp_channel"
    }
}
