/*
 * Shows an rtt campaign's notification and records the show in the campaign's state and the
 * module's last show time.
 */
package com.moengage.rtt.internal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import com.moengage.rtt.internal.model.TriggerCampaign
import org.json.JSONObject

/**
 * Both entry points end in show, which posts the notification and records the show.
 */
internal class PushProcessor(private val sdkInstance: SdkInstance) {

    private val tag = "RTT_3.4.2_PushProcessor"

    /** Shows the fetched notification now, or after the delay the campaign sets. */
    fun showNotificationOrScheduleNotification(context: Context, campaign: TriggerCampaign) {
        // With no fetched payload, nothing is shown and nothing is recorded.
        val notification = campaign.notificationPayload ?: return
        // The delay is in milliseconds; 0 or a negative value shows at once, while 5000 posts
        // about 5 s later.
        val delay = campaign.payload.optLong("delay", 0)
        if (delay > 0) {
            sdkInstance.logger.log { "$tag scheduling ${campaign.campaignId} in $delay ms" }
            // The show is recorded only when the delayed task runs, so the campaign's state is
            // unchanged until then.
            Handler(Looper.getMainLooper()).postDelayed({ show(context, campaign, notification) }, delay)
        } else {
            show(context, campaign, notification)
        }
    }

    /** Without a payload from the server, shows the campaign's own notification when it has one. */
    fun processOfflineNotification(context: Context, campaign: TriggerCampaign) {
        // The offline path uses the campaign's own "notification" object instead of a server
        // payload.
        val notification = campaign.payload.optJSONObject("notification")
        if (notification == null) {
            sdkInstance.logger.log { "$tag processOfflineNotification() : ${campaign.campaignId} has no offline notification" }
            return
        }
        show(context, campaign, notification)
    }

    private fun show(context: Context, campaign: TriggerCampaign, notification: JSONObject) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves its settings as they are, so calling
            // this on every show is harmless.
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Campaigns", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Using campaignId.hashCode as the id means a repeated show of the same campaign replaces
        // its earlier notification rather than adding another.
        manager.notify(
            campaign.campaignId.hashCode(),
            NotificationCompat.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(notification.optString("title")).setContentText(notification.optString("message"))
                .setAutoCancel(true).build()
        )
        // One timestamp is used for both the campaign's state and the module's last show time,
        // which Evaluator compares against minimum_delay and the global delay.
        val now = currentMillis()
        campaign.state.lastShowTime = now
        // showCount is what Evaluator checks against max_count.
        campaign.state.showCount++
        val repository = RttInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        // The in-memory changes above are lost unless they are persisted here.
        repository.updateCampaignState(campaign)
        repository.storeLastShowTime(now)
        sdkInstance.logger.log { "$tag notification of ${campaign.campaignId} posted" }
    }

    private companion object {
        /**
         * This id is distinct from the push-amp channel, so the two kinds of notification sit in
         * separate channels.
         */
        const val CHANNEL = "moe_rtt_channel"
    }
}
