/*
 * Stores the state of device-trigger campaigns. Timing values (last sync, last show, minimum delay
 * and the DndTime window) go into key-value preferences, and each campaign is a row in the
 * DEVICE_TRIGGERS table, turned to and from ContentValues and cursors by a MarshallingHelper. If a
 * read fails, the error is logged and an empty set, an empty list or null is returned instead of
 * throwing. addOrUpdateCampaigns reads every stored row first, so incoming campaigns keep their
 * stored row id and show state before they are written. clearData removes the timing keys and
 * every table row in one call.
 */
package com.moengage.rtt.internal.repository.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.moengage.core.LogLevel
import com.moengage.core.exceptions.InvalidEncryptionKeyException
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.exception.CryptographyFailedException
import com.moengage.core.internal.exception.SecurityModuleMissingException
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.storage.database.contract.PROJECTION_DEVICE_TRIGGERS
import com.moengage.core.internal.utils.getBaseRequest
import com.moengage.rtt.internal.model.DndTime
import com.moengage.rtt.internal.model.TriggerCampaign
import org.json.JSONException

/**
 * All table access goes through dataAccessor.dbAdapter and all scalar values through
 * dataAccessor.preference, while sdkInstance supplies the logger used by every catch block.
 */
internal class LocalRepositoryImpl(
    private val context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : LocalRepository {
    private val tag = "RTT_3.4.2_LocalRepositoryImpl"

    /**
     * Built once and used for every campaign write (getContentValues) and every campaign read
     * (campaignFromCursor, campaignsFromCursor) below.
     */
    private val marshallingHelper = MarshallingHelper(context, sdkInstance)

    override fun storeLastSyncTime(time: Long) {
        dataAccessor.preference.putLong("dt_last_sync_time", time)
    }

    override fun getLastSyncTime(): Long {
        // Reads 0 when no sync time has been stored, or after clearData has removed the key.
        return dataAccessor.preference.getLong("dt_last_sync_time", 0L)
    }

    override fun storeLastShowTime(time: Long) {
        dataAccessor.preference.putLong("dt_last_show_time", time)
    }

    override fun getLastShowTime(): Long {
        return dataAccessor.preference.getLong("dt_last_show_time", 0L)
    }

    override fun storeGlobalDelay(time: Long) {
        dataAccessor.preference.putLong("dt_minimum_delay", time)
    }

    override fun getGlobalDelay(): Long {
        // clearData does not remove this key, so the stored delay survives a reset.
        return dataAccessor.preference.getLong("dt_minimum_delay", 0L)
    }

    override fun storeDndTime(dndTime: DndTime) {
        dataAccessor.preference.run {
            putLong("dt_dnd_start", dndTime.startTime)
            putLong("dt_dnd_end", dndTime.endTime)
        }
    }

    /**
     * Each end reads -1 when it was never stored or was removed by clearData.
     */
    override fun getDndTime(): DndTime {
        return DndTime(
            startTime = dataAccessor.preference.getLong("dt_dnd_start", -1L),
            endTime = dataAccessor.preference.getLong("dt_dnd_end", -1L)
        )
    }

    /**
     * Writes only the two show-state columns and matches on the local row id, not on campaign_id;
     * it returns the number of rows changed, which is 0 when no row has that id.
     */
    override fun updateCampaignState(campaign: TriggerCampaign): Int {
        val values = ContentValues()
        values.put("last_show_time", campaign.state.lastShowTime)
        values.put("show_count", campaign.state.showCount)

        return dataAccessor.dbAdapter.update(
            table = "DEVICE_TRIGGERS",
            values = values,
            whereClause = WhereClause("_id = ? ", whereArgs = arrayOf(campaign.id.toString()))
        )
    }

    override fun clearData() {
        dataAccessor.preference.run {
            removeKey("dt_last_sync_time")
            removeKey("dt_last_show_time")
            removeKey("dt_dnd_end")
            removeKey("dt_dnd_start")
        }

        // A null where clause deletes every row in the table.
        dataAccessor.dbAdapter.delete(table = "DEVICE_TRIGGERS", whereClause = null)
    }

    override fun getActiveCampaignIds(): Set<String> {
        val campaignIds = mutableSetOf<String>()
        var cursor: Cursor? = null
        try {
            val query = QueryParams(
                columnNames = arrayOf("campaign_id"),
                whereClause = WhereClause("status = ?", arrayOf("active"))
            )

            cursor = dataAccessor.dbAdapter.query("DEVICE_TRIGGERS", query)
            // An early return still runs the finally block, so the cursor is closed.
            if (cursor == null || cursor.count == 0) return campaignIds

            while (cursor.moveToNext()) {
                // Column 0 is campaign_id because it is the only projected column; null or blank
                // values are skipped.
                val campaignId = cursor.getString(0)

                if (!campaignId.isNullOrBlank()) {
                    campaignIds.add(campaignId)
                }
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag getActiveCampaignIds() : "
            }
        } finally {
            cursor?.close()
        }

        return campaignIds
    }

    override fun deleteExpiredCampaigns(expiryTime: Long): Int {
        var deletedCount = 0
        try {
            // Removes a row when either condition holds; for example, with expiryTime 1000 a row
            // with expiry_time 999 goes, while a row with 1000 stays unless its status is expired.
            // The count stays 0 if the delete throws.
            deletedCount = dataAccessor.dbAdapter.delete(
                table = "DEVICE_TRIGGERS",
                whereClause = WhereClause(
                    "expiry_time < ? OR status = ?",
                    arrayOf(expiryTime.toString(), "expired")
                )
            )
            sdkInstance.logger.log {
                "$tag deleteExpiredCampaigns() : Deleted $deletedCount campaigns"
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag deleteExpiredCampaigns() : "
            }
        }

        return deletedCount
    }

    override fun getTriggerEvents(): Set<String> {
        // A HashSet keeps each event name once, even when several active campaigns share it.
        val distinctEvents = HashSet<String>()
        var cursor: Cursor? = null

        try {
            val query = QueryParams(
                columnNames = arrayOf("event_name"),
                whereClause = WhereClause("status = ?", arrayOf("active"))
            )

            cursor = dataAccessor.dbAdapter.query("DEVICE_TRIGGERS", query)

            // moveToFirst guards the do-while, so an empty result adds nothing.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    distinctEvents.add(cursor.getString(0))
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag getTriggerEvents() : "
            }
        } finally {
            cursor?.close()
        }

        return distinctEvents
    }

    override fun addOrUpdateCampaigns(campaigns: List<TriggerCampaign>) {
        try {
            // An empty list here, whether the table has no rows or the read failed, sends every
            // campaign through a single bulkInsert.
            val storedCampaigns = getStoredCampaigns()

            if (storedCampaigns.isEmpty()) {
                val campaignValues = ArrayList<ContentValues>(campaigns.size)
                campaigns.forEach { campaignValues.add(marshallingHelper.getContentValues(it)) }

                dataAccessor.dbAdapter.bulkInsert("DEVICE_TRIGGERS", campaignValues)
            } else {
                // singleOrNull gives null when no stored row matches or when more than one does;
                // in both cases the elvis branch inserts a new row.
                campaigns.forEach { triggerCampaign ->
                    storedCampaigns.singleOrNull { storedCampaign ->
                        triggerCampaign.campaignId == storedCampaign.campaignId
                    }?.let { storedCampaign ->
                        updateCampaign(triggerCampaign, storedCampaign)
                        // Must run after the copy above, because it matches on the row id that was
                        // just taken from the stored campaign.
                        updateCampaign(triggerCampaign)
                    } ?: addCampaign(triggerCampaign)
                }
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag addOrUpdateCampaigns() : "
            }
        }
    }

    // Keeps the stored row id and state; the stored expiry is used when the new one is unset.
    private fun updateCampaign(campaign: TriggerCampaign, storedCampaign: TriggerCampaign) {
        campaign.id = storedCampaign.id
        campaign.state = storedCampaign.state
        // For example, a new expiry of -1 with a stored expiry of 5000 becomes 5000, while a new
        // expiry of 7000 is kept.
        if (campaign.expiry == -1L) {
            campaign.expiry = storedCampaign.expiry
        }
    }

    @Throws(CryptographyFailedException::class, SecurityModuleMissingException::class)
    fun addCampaign(triggerCampaign: TriggerCampaign): Long {
        // Returns the new row id; the exceptions are not caught here and reach
        // addOrUpdateCampaigns, which logs them.
        return dataAccessor.dbAdapter.insert(
            table = "DEVICE_TRIGGERS",
            values = marshallingHelper.getContentValues(triggerCampaign)
        )
    }

    @Throws(CryptographyFailedException::class, SecurityModuleMissingException::class)
    fun updateCampaign(triggerCampaign: TriggerCampaign): Int {
        // Rewrites every column that getContentValues produces for the row with this campaign's
        // id.
        return dataAccessor.dbAdapter.update(
            table = "DEVICE_TRIGGERS",
            values = marshallingHelper.getContentValues(triggerCampaign),
            whereClause = WhereClause("_id = ? ", whereArgs = arrayOf(triggerCampaign.id.toString()))
        )
    }

    @Throws(InvalidEncryptionKeyException::class, JSONException::class)
    override fun getBaseRequest(): BaseRequest {
        // The call has two arguments, so it resolves to the imported top-level function and not to
        // this member.
        return getBaseRequest(context, sdkInstance)
    }

    fun getStoredCampaigns(): List<TriggerCampaign> {
        var cursor: Cursor? = null

        return try {
            // No status filter is applied, so rows of any status are loaded and can be matched by
            // addOrUpdateCampaigns.
            val query = QueryParams(columnNames = PROJECTION_DEVICE_TRIGGERS, whereClause = null)

            cursor = dataAccessor.dbAdapter.query("DEVICE_TRIGGERS", query)

            if (cursor != null && cursor.moveToFirst()) {
                // The cursor arrives already on its first row, and the finally block closes it
                // after the campaigns have been read.
                return marshallingHelper.campaignsFromCursor(cursor)
            }

            emptyList()
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag getStoredCampaigns() : "
            }

            emptyList()
        } finally {
            cursor?.close()
        }
    }

    override fun getCampaignsForEvent(eventName: String): List<TriggerCampaign> {
        var cursor: Cursor? = null

        return try {
            // Orders rows by highest priority first, and among equal priorities by the most recent
            // last_updated_time.
            val query = QueryParams(
                columnNames = PROJECTION_DEVICE_TRIGGERS,
                whereClause = WhereClause(
                    whereClause = "event_name = ? AND status = ?",
                    whereArgs = arrayOf(eventName, "active")
                ),
                sortColumn = "priority DESC, last_updated_time DESC"
            )

            cursor = dataAccessor.dbAdapter.query("DEVICE_TRIGGERS", query)
            // A null cursor yields an empty list.
            cursor?.let {
                marshallingHelper.campaignsFromCursor(it)
            } ?: emptyList()
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag getCampaignsForEvent() : "
            }
            emptyList()
        } finally {
            cursor?.close()
        }
    }

    override fun getCampaignById(campaignId: String): TriggerCampaign? {
        var cursor: Cursor? = null

        return try {
            // Only the first row of this ordering is used, so if several active rows share the
            // campaign_id, the highest-priority, most recently updated one is returned.
            val query = QueryParams(
                columnNames = PROJECTION_DEVICE_TRIGGERS,
                whereClause = WhereClause(
                    whereClause = "campaign_id = ? AND status = ?",
                    whereArgs = arrayOf(campaignId, "active")
                ),
                sortColumn = "priority DESC, last_updated_time DESC"
            )

            cursor = dataAccessor.dbAdapter.query("DEVICE_TRIGGERS", query)
            // Returns null when the cursor is null or no active row matches.
            if (cursor == null || !cursor.moveToFirst()) {
                return null
            }

            marshallingHelper.campaignFromCursor(cursor)
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) {
                "$tag getCampaignById() : "
            }
            null
        } finally {
            cursor?.close()
        }
    }

    override fun isSdkEnabled(): Boolean {
        // Asks the core module for the status on every call; this class keeps no copy of it.
        return CoreInternalHelper.getSdkStatus(context, sdkInstance).isEnabled
    }

    override fun isStorageAndAPICallEnabled(): Boolean {
        return CoreInternalHelper.isStorageAndAPICallEnabled(context, sdkInstance)
    }
}
