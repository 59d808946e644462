/*
 * Uploads locally held offline records in a background job once consent, the auto-upload
 * preference and no foreground upload allow it. onStartJob runs the sync on an IO coroutine and
 * reports through jobFinished, while onStopJob bumps a generation counter so a stopped run stays
 * silent.
 */
package com.lorretec.study

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OfflineUploadService : JobService() {
    private var job: Job? = null
    /**
     * Each start takes a new value, and a run calls jobFinished only if its value is still
     * current.
     */
    private var generation = 0

    override fun onStartJob(params: JobParameters): Boolean {
        if (!PrivacyConsent.accepted(this) || UploadRuntime.foreground.get() || !NativePreferenceStore(this).read().autoUpload) return false
        val token = ++generation
        job = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val repo = LibraryRepository(applicationContext)
            var retry = false
            try {
                val owner = repo.account()
                if (owner != null && !repo.uploadBlocked(owner.id) && repo.offline.count(repo.server, owner.id) > 0 && !UploadRuntime.foreground.get()) {
                    repo.offline.sync(repo.server, owner.id)
                    repo.uploadIssue(owner.id, null)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Only API failures whose status UploadPolicy accepts are retried, and any other
                // failure marks uploads as blocked.
                retry = e is ApiFailure && UploadPolicy.retry(e.status)
                repo.offlineOwner()?.let { repo.uploadIssue(it, if (retry) "网络暂不可用，将自动重试" else "自动上传暂停：${e.message}。本机记录保留，可在偏好中核对或导出备份。", blocked = !retry) }
            } finally {
                repo.close()
                // NonCancellable lets this block finish even after onStopJob has cancelled the
                // job.
                withContext(Dispatchers.Main + NonCancellable) {
                    // Skip if the job was stopped or restarted in the meantime.
                    if (token == generation) jobFinished(params, retry)
                }
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Makes the running coroutine's token stale.
        generation += 1
        job?.cancel()
        job = null
        // Returning true asks the scheduler to reschedule.
        return true
    }
}
