/*
 * Replaces Robolectric's JobScheduler implementation so that work enqueued through
 * JobScheduler.enqueue, as JobIntentService does from Android O on, is recorded in a shared list
 * and also passed to Robolectric's own shadow. run() then drains the list in order, acting as the
 * system. For each item it builds the job's service, feeds it the one work item through a proxy
 * callback and blocks until the service reports completion. reset() clears what an earlier test
 * left behind.
 */
package com.pritanor.android

import android.app.Service
import android.app.job.IJobCallback
import android.app.job.IJobService
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobWorkItem
import android.content.Intent
import android.os.Binder
import androidx.core.app.JobIntentService
import java.lang.reflect.Proxy
import java.util.concurrent.Semaphore
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler

/** Robolectric's JobScheduler keeping the work items it drops; run() plays the system and hands each to its service. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class JobSystem : ShadowJobScheduler.ShadowJobSchedulerImpl() {

    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        kept.add(job to work)
        return super.enqueue(job, work)
    }

    companion object {
        /**
         * Lives in the companion, so every shadow instance and every test in the process share it;
         * this is why reset() clears it.
         */
        val kept = mutableListOf<Pair<JobInfo, JobWorkItem>>()

        /** As in a new process: nothing kept, and no enqueuer cached by JobIntentService with an earlier test's scheduler. */
        fun reset() {
            kept.clear()
            (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        }

        /** Binds each job's service, starts the job through its binder and waits until the item is done. */
        fun run() {
            while (kept.isNotEmpty()) {
                val (job, work) = kept.removeAt(0)
                // The item is handed out once: the first dequeueWork returns it and later calls
                // return null, which tells the service its queue is empty.
                var queue: JobWorkItem? = work
                val done = Semaphore(0)
                val binder = Binder()
                // A dynamic proxy implements IJobCallback. completeWork releases the semaphore and
                // asBinder returns the local binder. Any other method returns false when its
                // return type is primitive boolean, since null cannot be unboxed there, and null
                // otherwise.
                val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IJobCallback::class.java)) { _, m, _ ->
                    when (m.name) {
                        "dequeueWork" -> queue.also { queue = null }
                        "completeWork" -> { done.release(); true }
                        "asBinder" -> binder
                        else -> if (m.returnType == Boolean::class.javaPrimitiveType) false else null
                    }
                } as IJobCallback
                // Attaching the proxy under the stub's descriptor makes asInterface on this binder
                // return the proxy itself, so the service's calls reach it directly.
                binder.attachInterface(callback, IJobCallback.Stub.DESCRIPTOR)
                @Suppress("UNCHECKED_CAST")
                val service = Robolectric.buildService(Class.forName(job.service.className) as Class<Service>).create()
                val params = JobParameters(binder, null, job.id, null, null, null, 0, false, false, false, null, null, null)
                IJobService.Stub.asInterface(service.get().onBind(Intent())).startJob(params)
                // Waits up to five seconds while idling the main looper, so a service that never
                // completes its item fails the test instead of hanging it.
                TestSupport.await { done.tryAcquire() }
                service.destroy()
            }
        }
    }
}
