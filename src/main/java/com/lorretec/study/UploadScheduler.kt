package com.lorretec.study

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

/**
 * Hands offline records to OfflineUploadService through the JobScheduler once a network is up.
 * Scheduling again replaces the waiting job, so at most one upload is queued; the job is kept
 * across a device restart, as the auto-upload setting tells the user.
 */
object UploadScheduler {
    private const val JOB_ID = 4102

    fun schedule(context: Context) {
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, OfflineUploadService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .build()
        context.getSystemService(JobScheduler::class.java)?.schedule(job)
    }

    fun cancel(context: Context) {
        context.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
    }
}
