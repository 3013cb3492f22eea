/*
 * Decides, for a tracked event, whether an RTT campaign notification should be shown, then hands
 * it to PushProcessor. processEvent reads the event name, the transformed attributes and the
 * datapoint. It then asks the evaluator about the global delay, checks the name against the cached
 * trigger events, picks a campaign and fetches that campaign's payload. With no payload the
 * campaign is processed offline; otherwise the notification is shown or scheduled only for an
 * in-segment user with a non-empty payload.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentMillis
import org.json.JSONObject

/**
 * @suppress
 * Processes trackEvents call.
 *
 * Process events and initiate processing of notification whenever an event is successfully tacked.
 */
internal class EventProcessor(private val sdkInstance: SdkInstance) {

    private val tag = "RTT_3.4.2_EventProcessor"

    fun processEvent(context: Context, eventData: Data) {
        try {
            sdkInstance.logger.log { "$tag processEvent() : event: $eventData" }
            val eventName = eventData.getString("eventName")

            if (eventName == null) {
                sdkInstance.logger.log { "$tag processEvent() : Event name is null, cannot process further" }
                return
            }

            // Attributes default to an empty JSON object, so a missing key does not stop
            // processing, unlike a missing name or datapoint.
            val events = eventData.getJSONObject("eventAttributeTransformed", JSONObject())
            val datapoint = eventData.getJSONObject("datapoint")

            if (datapoint == null) {
                sdkInstance.logger.log { "$tag processEvent() : Datapoint " }
                return
            }

            val rttRepository = RttInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            val evaluator = Evaluator(sdkInstance.logger)
            // The last show time, global delay and current time go to the evaluator; a false
            // result ends processing before the trigger-event cache is read.
            if (!evaluator.shouldShowTrigger(rttRepository.getLastShowTime(), rttRepository.getGlobalDelay(), currentMillis())) {
                return
            }

            sdkInstance.logger.log { "$tag processEvent() : Trigger Events: ${rttRepository.cache.triggerEvents}" }

            if (!evaluator.isRttEvent(rttRepository.cache.triggerEvents, eventName)) {
                return
            }

            // If no campaign is eligible for this event and its attributes, processing ends
            // silently.
            val campaignContext = rttRepository.getCampaignToShow(eventName, events) ?: return
            sdkInstance.logger.log { "$tag processEvent() : Eligible campaign $campaignContext" }

            val campaignPayload = rttRepository.getCampaignPayload(campaignContext, datapoint)

            // A null payload sends the campaign to offline processing; a payload with either flag
            // false shows nothing.
            if (campaignPayload == null) {
                PushProcessor(sdkInstance).processOfflineNotification(context, campaignContext)
            } else if (campaignPayload.isUserInSegment && campaignPayload.shouldShowNotification) {
                val notificationPayload = campaignPayload.notificationPayload
                if (notificationPayload != null && notificationPayload.length() != 0) {
                    // The fetched payload is copied onto the campaign context, because
                    // PushProcessor receives only the context.
                    campaignContext.notificationPayload = campaignPayload.notificationPayload
                    PushProcessor(sdkInstance).showNotificationOrScheduleNotification(context, campaignContext)
                }
            }
        } catch (exception: Throwable) {
            // The disabled-request exception is logged without its stack trace, any other error is
            // logged with it, and nothing is rethrown.
            if (exception is NetworkRequestDisabledException) {
                sdkInstance.logger.log(LogLevel.ERROR) { "$tag processEvent() : Account or SDK Disabled." }
            } else {
                sdkInstance.logger.log(LogLevel.ERROR, exception) { "$tag processEvent() : " }
            }
        }
    }
}
