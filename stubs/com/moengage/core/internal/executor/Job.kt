/*
 * Stand-in for the core SDK (com.moengage.core, not served): a background job and the task
 * handler that runs an instance's jobs one after another on its own thread.
 */
package com.moengage.core.internal.executor

import java.util.concurrent.Executors

class Job(val tag: String, val isSynchronous: Boolean, val runnable: () -> Unit)

class TaskHandler {
    private val executor = Executors.newSingleThreadExecutor()

    fun submit(job: Job): Boolean {
        executor.submit(job.runnable)
        return true
    }
}
