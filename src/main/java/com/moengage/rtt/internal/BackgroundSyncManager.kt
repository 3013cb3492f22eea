/*
 * Schedules and runs the RTT background sync across all SDK instances. scheduleBackgroundSync
 * enqueues a single named one-time WorkManager request. onBackgroundSync first syncs every
 * instance and then schedules again, so each completed sync queues the next one instead of relying
 * on a periodic request. Scheduling is serialized on lock.
 */
package com.moengage.rtt.internal

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.moengage.core.LogLevel
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.logger.Logger
import com.moengage.rtt.internal.work.RTTSyncWorker
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * This class manages the tasks related to background syncing.
 * @see RTTSyncWorker
 */
internal object BackgroundSyncManager {

    private val tag = "RTT_3.4.2_BackgroundSyncManager"
    private val lock = Any()

    /**
     * Schedule background sync.
     * @param context Context of the application
     */
    fun scheduleBackgroundSync(context: Context) {
        synchronized(lock) {
            try {
                val allInstances = SdkInstanceManager.getAllInstances()
                // If either check fails, scheduling is skipped and any request already queued is
                // left untouched rather than cancelled.
                if (!isFeatureEnabledForAnyInstance(context, allInstances) || !isBackgroundDataSyncEnabled(allInstances)) {
                    Logger.print { "$tag scheduleBackgroundSync() : Not scheduling background sync." }
                    return
                }
                scheduleFetchWork(context, getBackgroundSyncInterval(allInstances))
            } catch (e: Throwable) {
                // Errors, including WorkManager failures, are logged and not thrown, so callers
                // such as onAppBackground are never interrupted.
                Logger.print(LogLevel.ERROR, e) { "$tag scheduleBackgroundSync() : " }
            }
        }
    }

    /**
     * Setup background task with given interval. If a background task is already scheduled, this
     * task will override it.
     * @param context Context of the application.
     * @param minimumDelayDuration Minimum duration to wait before starting the task.
     */
    private fun scheduleFetchWork(context: Context, minimumDelayDuration: Long) {
        Logger.print { "$tag scheduleFetchWork() :" }
        // The delay is in milliseconds, and the work also waits for a connected network; for
        // example, a 900000 interval means no start earlier than fifteen minutes after enqueueing.
        val fetchRequest = OneTimeWorkRequest.Builder(RTTSyncWorker::class.java).addTag("RTT_BACKGROUND_DATA_SYNC_WORKER")
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setInitialDelay(minimumDelayDuration, TimeUnit.MILLISECONDS).build()
        // The fixed unique name with REPLACE keeps at most one such request queued; scheduling
        // again drops the pending one and restarts its delay.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("RTT_BACKGROUND_DATA_SYNC_WORKER", ExistingWorkPolicy.REPLACE, fetchRequest)
        Logger.print { "$tag scheduleFetchWork() : complete" }
    }

    /**
     * This method is called when the background sync is triggered.
     * On this regular intervals background data communication should be performed
     * @param context Context of the application
     */
    fun onBackgroundSync(context: Context) {
        // Sync blocks until every instance is done, so rescheduling happens afterwards, and it
        // happens even when sync was skipped for the foreground.
        syncCampaigns(context)
        scheduleBackgroundSync(context)
    }

    private fun syncCampaigns(context: Context) {
        Logger.print { "$tag syncCampaigns() : " }
        if (GlobalState.isForeground()) {
            Logger.print { "$tag syncCampaigns() : cannot trigger background sync, app is in foreground." }
            return
        }
        val allInstances = SdkInstanceManager.getAllInstances()
        // There is one count per instance, so await returns only after every submitted job counts
        // down; with no instances it returns at once.
        val waitLatch = CountDownLatch(allInstances.size)

        allInstances.values.forEach { instance ->
            instance.taskHandler.submit(Job("RTT_DATA_SYNC_JOB", true) {
                // Foreground is checked again because the app may come forward between submission
                // and execution; the countdown runs either way.
                if (!GlobalState.isForeground()) {
                    RttInstanceProvider.getControllerForInstance(instance).onBackgroundSync(context)
                }
                waitLatch.countDown()
            })
        }
        // This blocks the calling thread without a timeout until all jobs finish.
        waitLatch.await()
    }
}
