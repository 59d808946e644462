package com.lorretec.study

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/** Offline packages against the stand-in server: the background upload, the download's and the upload's refusals, the recovery file. */
@RunWith(RobolectricTestRunner::class)
class OfflineUploadTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val stub = StubServer().start()
    private val repository = LibraryRepository(context).apply { server = stub.base }
    private val offline = repository.offline
    private val owner = "u-demo"

    @After
    fun stop() {
        repository.close()
        stub.stop()
    }

    private fun test(block: suspend () -> Unit) = runBlocking { block() }

    /** Signed in, the first public book joined and downloaded, offline mode on, and one rating the engine recorded. */
    private suspend fun offlineWithOneRating(): Book {
        repository.login("demo@example.com", "study2024", false, true, true)
        val book = repository.join(Book("daily-english", "日常英语 300", "", 12, false), owner).books.single { it.trackId == "daily-english" }
        offline.download(repository.server, owner, book.id, audio = false) {}
        offline.activate(repository.server, owner)
        offline.store.append(repository.server, owner, JSONObject().put("id", UUID.randomUUID().toString())
            .put("deckId", book.id).put("cardId", "daily-english-1").put("rating", "good").put("at", System.currentTimeMillis()))
        return book
    }

    @Test
    fun downloadKeepsThePackageItHasUntilANewOneFitsAndNoRecordIsPending() = test {
        val book = offlineWithOneRating()
        assertEquals("请先上传离线记录，再更新下载资料",
            assertThrows(IllegalStateException::class.java) { runBlocking { offline.download(repository.server, owner, "deck-mine", false) {} } }.message)
        offline.sync(repository.server, owner)
        val kept = offline.store.read(repository.server, owner, allowStale = true)?.getString("snapshotId")
        stub.rewriteNext("/api/mobile/offline/snapshot") { it.put("engineHash", "another-engine") }
        assertThrows(IllegalStateException::class.java) { runBlocking { offline.download(repository.server, owner, "deck-mine", false) {} } }
        assertEquals("a package for another engine replaces nothing", kept, offline.store.read(repository.server, owner, allowStale = true)?.getString("snapshotId"))
        offline.download(repository.server, owner, "deck-mine", audio = true) {}
        assertEquals("a new download keeps the books already kept", listOf(book.id, "deck-mine"), offline.ready(repository.server, owner))
        offline.remove(repository.server, owner)
        assertEquals(emptyList<String>(), offline.ready(repository.server, owner))
    }

    @Test
    fun recoveryFileHoldsThePackageAndThePendingRecords() = test {
        assertThrows(IllegalStateException::class.java) { runBlocking { offline.recovery(repository.server, owner) } }
        offlineWithOneRating()
        val file = offline.recovery(repository.server, owner)
        val value = JSONObject(file.readText())
        assertEquals("lorretec-offline-recovery-v1", value.getString("format"))
        assertEquals(listOf(repository.server, owner), listOf(value.getString("server"), value.getString("owner")))
        assertEquals(offline.store.read(repository.server, owner)?.getString("snapshotId"), value.getJSONObject("snapshot").getString("snapshotId"))
        assertEquals("daily-english-1", value.getJSONArray("events").getJSONObject(0).getString("cardId"))
    }
}
