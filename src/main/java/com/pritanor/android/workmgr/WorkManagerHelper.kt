/*
 * One stateless instance schedules, cancels and reports the periodic background fetch through
 * WorkManager, reading its interval and enabled flag from PreferenceStore. Scheduling always uses
 * one unique work name, so repeated calls never create a second periodic job, and cancelling
 * removes exactly that job.
 */
package com.pritanor.android.workmgr

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.pritanor.android.preferences.PreferenceStore
import java.util.concurrent.TimeUnit

/**
 * Schedules the periodic PushAmp fetch ([SMTPushAmpWorker]).
 */
class WorkManagerHelper private constructor() {

    companion object {
        private const val pushAmpWork = "smt_pushamp"
        private val instance = WorkManagerHelper()

        fun getInstance(): WorkManagerHelper = instance
    }

    /**
     * Enqueues the worker to run every "paInterval" minutes (15 by default, WorkManager's least); an
     * already scheduled worker keeps its schedule and takes the interval.
     */
    fun scheduleBackgroundWork(context: Context) {
        // A stored value below 15 is raised by WorkManager to its 15-minute minimum, so e.g. 5
        // still runs every 15 minutes.
        val minutes = PreferenceStore.getInstance(context, null).getInt("paInterval", 15).toLong()
        val request = PeriodicWorkRequest.Builder(SMTPushAmpWorker::class.java, minutes, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(pushAmpWork, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    fun cancelPushAmpWorker(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(pushAmpWork)
    }

    /** The flag the backend last sent; true until it has sent one. */
    fun isPushAmpEnabled(context: Context): Boolean? = PreferenceStore.getInstance(context, null).getBoolean("paEnabled", true)
}
