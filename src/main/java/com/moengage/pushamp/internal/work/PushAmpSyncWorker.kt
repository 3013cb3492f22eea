/*
 * Runs a WorkManager job that passes the application context to the push-amp BackgroundSyncManager
 * and logs when the work starts and finishes.
 */
package com.moengage.pushamp.internal.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.pushamp.internal.BackgroundSyncManager

class PushAmpSyncWorker(val context: Context, private val parameters: WorkerParameters) :
    Worker(context, parameters) {

    private val tag = "PushAmp_5.2.2_PushAmpSyncWorker"

    override fun doWork(): Result {
        try {
            Logger.print { "$tag doWork(): PushAmp sync worker triggered" }
            BackgroundSyncManager.onBackgroundSync(applicationContext)
        } catch (exception: Throwable) {
            Logger.print(LogLevel.ERROR, exception) { "$tag doWork(): " }
        }
        Logger.print { "$tag doWork(): PushAmp sync worker completed." }
        // Success is returned even after a caught failure, so WorkManager never retries this run.
        return Result.success()
    }
}
