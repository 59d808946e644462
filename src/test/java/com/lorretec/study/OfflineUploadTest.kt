/*
 * Exercises the offline path through LibraryRepository and its offline engine against StubServer.
 * Each test signs in, joins and downloads a book, and appends a rating. The rating is then
 * uploaded by OfflineUploadService or by a direct sync. offlineWithOneRating sets up the shared
 * state every test but the last starts from. runUpload drives the job service under Robolectric,
 * idling the main looper until the shadow reports the job finished. StubServer's failNext and
 * rewriteNext shape one following response, which lets a test cause a retry, a pause or a refused
 * download in turn.
 */
package com.lorretec.study

import android.app.job.JobParameters
import android.content.Context
import android.os.Looper
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowJobService
import stubs.StubServer

/** Offline packages against the stand-in server: the background upload, the download's and the upload's refusals, the recovery file. */
@RunWith(RobolectricTestRunner::class)
class OfflineUploadTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val stub = StubServer().start()
    /**
     * The repository points at the StubServer base before any call. offline is its engine, shared
     * by every test.
     */
    private val repository = LibraryRepository(context).apply { server = stub.base }
    private val offline = repository.offline
    private val owner = "u-demo"

    @After
    fun stop() {
        repository.close()
        stub.stop()
    }

    /**
     * Runs a suspending test body on the test thread so JUnit sees its failures.
     */
    private fun test(block: suspend () -> Unit) = runBlocking { block() }

    /** Signed in, the first public book joined and downloaded, offline mode on, and one rating the engine recorded. */
    private suspend fun offlineWithOneRating(): Book {
        repository.login("demo@example.com", "study2024", false, true, true)
        // join returns the owner's books. single picks the copy whose trackId is the joined public
        // book, and its id is what later calls use.
        val book = repository.join(Book("daily-english", "日常英语 300", "", 12, false), owner).books.single { it.trackId == "daily-english" }
        // Audio is left out, and the trailing lambda is given nothing to do.
        offline.download(repository.server, owner, book.id, audio = false) {}
        // Marking the owner active is what makes repository.offlineActive report offline mode
        // later.
        offline.activate(repository.server, owner)
        offline.store.append(repository.server, owner, JSONObject().put("id", UUID.randomUUID().toString())
            .put("deckId", book.id).put("cardId", "daily-english-1").put("rating", "good").put("at", System.currentTimeMillis()))
        return book
    }

    /** JobParameters has no public constructor; the job service only hands them back to jobFinished. */
    private fun parameters(): JobParameters {
        // Takes the constructor with the most parameters and fills each by type with 0, false, 0L,
        // or null for object types.
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        return constructor.newInstance(*constructor.parameterTypes.map { type ->
            when (type) { Int::class.java -> 0; Boolean::class.java -> false; Long::class.java -> 0L; else -> null }
        }.toTypedArray()) as JobParameters
    }

    /** Starts the upload job as the system would and waits until it reports itself finished. */
    private fun runUpload(): ShadowJobService {
        // The job runs only while the app is in the background.
        UploadRuntime.foreground.set(false)
        val service = Robolectric.setupService(OfflineUploadService::class.java)
        // A true result means the job continues in the background; onStartJob alone does not
        // finish it.
        assertTrue(service.onStartJob(parameters()))
        val shadow = shadowOf(service)
        // Polls for up to 15 s. It idles the main looper every 20 ms so work posted there,
        // including the finish report, gets to run.
        val end = System.currentTimeMillis() + 15_000
        while (!shadow.isJobFinished) {
            check(System.currentTimeMillis() < end) { "the upload job never finished" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return shadow
    }

    @Test
    fun backgroundUploadSendsThePendingRecordsOnceConsentIsGiven() = test {
        offlineWithOneRating()
        // Without recorded consent, onStartJob returns false and starts no work.
        assertFalse("no upload before the privacy policy is accepted",
            Robolectric.setupService(OfflineUploadService::class.java).onStartJob(parameters()))
        PrivacyConsent.record(context, checkNotNull(PrivacyConsent.document(context)))
        // A successful run finishes without asking to be rescheduled.
        assertFalse(runUpload().isRescheduleNeeded)
        assertEquals(0, offline.count(repository.server, owner))
        assertFalse("back online once uploaded", repository.offlineActive)
        assertNull(repository.uploadIssue(owner))
        // The uploaded rating reaches the server's statistics as one learned card.
        assertEquals(1, repository.statistics(owner).learned)
    }

    @Test
    fun failedUploadKeepsTheRecordsAndRetriesOrPausesByTheCause() = test {
        offlineWithOneRating()
        PrivacyConsent.record(context, checkNotNull(PrivacyConsent.document(context)))
        // One 503 from the sync endpoint makes the job ask for a reschedule and store a retry
        // message. Uploads are not blocked.
        stub.failNext("/api/mobile/offline/sync", 503)
        assertTrue("a busy server is tried again later", runUpload().isRescheduleNeeded)
        assertEquals("网络暂不可用，将自动重试", repository.uploadIssue(owner))
        assertFalse(repository.uploadBlocked(owner))

        // The next sync answer claims count 0 for a batch of 1, so the receipt doesn't match. The
        // job stops asking for retries and marks uploads blocked.
        stub.rewriteNext("/api/mobile/offline/sync") { it.put("count", 0) }
        assertFalse("a receipt that doesn't match is not retried by itself", runUpload().isRescheduleNeeded)
        assertEquals("自动上传暂停：离线上传回执不匹配，记录保留。本机记录保留，可在偏好中核对或导出备份。", repository.uploadIssue(owner))
        assertTrue(repository.uploadBlocked(owner))
        // While blocked, a job run leaves the pending record in place and offline mode stays on.
        runUpload()
        assertEquals("paused: the next run leaves the records alone", 1, offline.count(repository.server, owner))
        assertTrue(repository.offlineActive)

        // The user's own upload sends the same batch again, which the server counts once.
        offline.sync(repository.server, owner)
        // A manual sync sends the same batch again and clears it, and the server's attempts stays
        // 1 after the earlier tries.
        assertEquals(0, offline.count(repository.server, owner))
        assertEquals(1, repository.statistics(owner).attempts)
    }

    @Test
    fun downloadKeepsThePackageItHasUntilANewOneFitsAndNoRecordIsPending() = test {
        val book = offlineWithOneRating()
        // With a record pending, download is refused with the message asking for an upload first.
        assertEquals("请先上传离线记录，再更新下载资料",
            assertThrows(IllegalStateException::class.java) { runBlocking { offline.download(repository.server, owner, "deck-mine", false) {} } }.message)
        offline.sync(repository.server, owner)
        // Notes the kept snapshotId with allowStale, since after a sync a plain read returns null.
        val kept = offline.store.read(repository.server, owner, allowStale = true)?.getString("snapshotId")
        // A snapshot for a different engineHash is refused, and the kept package's snapshotId is
        // unchanged.
        stub.rewriteNext("/api/mobile/offline/snapshot") { it.put("engineHash", "another-engine") }
        assertThrows(IllegalStateException::class.java) { runBlocking { offline.download(repository.server, owner, "deck-mine", false) {} } }
        assertEquals("a package for another engine replaces nothing", kept, offline.store.read(repository.server, owner, allowStale = true)?.getString("snapshotId"))
        // With nothing pending and a matching engine, a second book downloads. Both book ids are
        // then ready, the joined one first.
        offline.download(repository.server, owner, "deck-mine", audio = true) {}
        assertEquals("a new download keeps the books already kept", listOf(book.id, "deck-mine"), offline.ready(repository.server, owner))
        // A download started while an offline command holds the lock waits for it, so the record that command appends is seen.
        val before = offline.store.read(repository.server, owner, allowStale = true)?.getString("snapshotId")
        coroutineScope {
            // Holding UploadRuntime.lock makes the download on Dispatchers.IO wait. The delay
            // gives it time to reach the lock before the record is appended.
            UploadRuntime.lock.lock()
            val download = async(Dispatchers.IO) { runCatching { offline.download(repository.server, owner, book.id, false) {} } }
            delay(500)
            offline.store.append(repository.server, owner, JSONObject().put("id", UUID.randomUUID().toString())
                .put("deckId", book.id).put("cardId", "daily-english-1").put("rating", "good").put("at", System.currentTimeMillis()))
            UploadRuntime.lock.unlock()
            // Once the lock is released, the download sees the new pending record and fails with
            // the same message, leaving the snapshot as it was.
            assertEquals("请先上传离线记录，再更新下载资料", download.await().exceptionOrNull()?.message)
        }
        assertEquals(before, offline.store.read(repository.server, owner, allowStale = true)?.getString("snapshotId"))
        offline.sync(repository.server, owner)
        // remove works only after sync has cleared the pending record; afterwards no book is
        // ready.
        offline.remove(repository.server, owner)
        assertEquals(emptyList<String>(), offline.ready(repository.server, owner))
    }

    @Test
    fun recoveryFileHoldsThePackageAndThePendingRecords() = test {
        // With no package downloaded, recovery throws.
        assertThrows(IllegalStateException::class.java) { runBlocking { offline.recovery(repository.server, owner) } }
        offlineWithOneRating()
        val file = offline.recovery(repository.server, owner)
        val value = JSONObject(file.readText())
        // The recovery file is JSON naming its format, server and owner, with the current snapshot
        // and the pending events.
        assertEquals("lorretec-offline-recovery-v1", value.getString("format"))
        assertEquals(listOf(repository.server, owner), listOf(value.getString("server"), value.getString("owner")))
        assertEquals(offline.store.read(repository.server, owner)?.getString("snapshotId"), value.getJSONObject("snapshot").getString("snapshotId"))
        assertEquals("daily-english-1", value.getJSONArray("events").getJSONObject(0).getString("cardId"))
    }
}
