/*
 * The rtt module's rules: whether a trigger may show now, whether an event triggers campaigns,
 * and why a campaign may not show for an event.
 */
package com.moengage.rtt.internal

import com.moengage.core.internal.logger.Logger
import com.moengage.rtt.internal.model.DndTime
import com.moengage.rtt.internal.model.TriggerCampaign
import org.json.JSONObject
import java.util.Calendar

internal class Evaluator(private val logger: Logger) {

    private val tag = "RTT_3.4.2_Evaluator"

    /** Whether the global delay has passed since the last campaign was shown. */
    fun shouldShowTrigger(lastShowTime: Long, globalDelay: Long, now: Long): Boolean {
        val passed = now - lastShowTime >= globalDelay
        if (!passed) logger.log { "$tag shouldShowTrigger() : the global delay has not passed since the last show" }
        return passed
    }

    fun isRttEvent(triggerEvents: Set<String>, eventName: String): Boolean {
        val isTrigger = triggerEvents.contains(eventName)
        if (!isTrigger) logger.log { "$tag isRttEvent() : $eventName triggers no campaign" }
        return isTrigger
    }

    /**
     * Why the campaign may not show for an event with these attributes at this time, or null when
     * it may: its conditions (attribute values) unmet, its show limit (max_count) reached, shown
     * within its minimum_delay, or now inside the do-not-disturb window.
     */
    fun whyNotShown(campaign: TriggerCampaign, attributes: JSONObject, dndTime: DndTime, now: Long): String? {
        val conditions = campaign.payload.optJSONObject("conditions") ?: JSONObject()
        for (key in conditions.keys()) {
            if (attributes.opt(key)?.toString() != conditions.get(key).toString()) {
                return "attribute $key is not ${conditions.get(key)}"
            }
        }
        val maxCount = campaign.payload.optLong("max_count", 0)
        if (maxCount > 0 && campaign.state.showCount >= maxCount) return "shown $maxCount times already"
        if (now - campaign.state.lastShowTime < campaign.payload.optLong("minimum_delay", 0)) {
            return "shown too recently"
        }
        if (isInDnd(dndTime, now)) return "within the do-not-disturb window"
        return null
    }

    private fun isInDnd(dndTime: DndTime, now: Long): Boolean {
        if (dndTime.startTime < 0 || dndTime.endTime < 0) return false
        val time = Calendar.getInstance().apply { timeInMillis = now }
        val minute = time.get(Calendar.HOUR_OF_DAY) * 60L + time.get(Calendar.MINUTE)
        return if (dndTime.startTime <= dndTime.endTime) {
            minute >= dndTime.startTime && minute < dndTime.endTime
        } else {
            minute >= dndTime.startTime || minute < dndTime.endTime
        }
    }
}
