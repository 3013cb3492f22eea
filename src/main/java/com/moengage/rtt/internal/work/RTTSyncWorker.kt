/*
 * Runs a WorkManager job that passes the application context to the rtt BackgroundSyncManager.
 */
package com.moengage.rtt.internal.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.rtt.internal.BackgroundSyncManager

/**
 * WorkManager builds the worker through this two-argument constructor.
 */
class RTTSyncWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {

    private val tag = "RTT_3.4.2_RTTSyncWorker"

    /**
     * Any Throwable from the sync is caught and logged, so the job always returns success and
     * WorkManager does not retry it.
     */
    override fun doWork(): Result {
        try {
            BackgroundSyncManager.onBackgroundSync(applicationContext)
        } catch (exception: Throwable) {
            Logger.print(LogLevel.ERROR, exception) { "$tag doWork(): " }
        }
        return Result.success()
    }
}
