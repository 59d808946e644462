/*
 * Runs OfflineStore under Robolectric, covering the per-account ledger of rating events, its
 * snapshot, pinned media and the active offline owner. Every call is keyed by server base and
 * owner. The first test walks the order the store requires: put a snapshot, append events, take a
 * batch, then acknowledge that batch by its count.
 */
package com.lorretec.study

import android.content.Context
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The offline ledger: events stay until the server confirms exactly them. */
@RunWith(RobolectricTestRunner::class)
class OfflineStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val store = OfflineStore(context)
    private val base = "https://cards.example"
    /**
     * A minimal event; only the id differs between calls.
     */
    private fun event(id: String) = JSONObject().put("id", id).put("cardId", "c1").put("rating", "good")

    /**
     * The field initialisers build a fresh store for each test, and this closes it afterwards.
     */
    @After fun close() = store.close()

    @Test
    fun eventsStayUntilTheirBatchIsConfirmedAndThenTheSnapshotIsStale() {
        store.put(base, "u1", JSONObject().put("workspaceId", "u1").put("snapshotId", "s1"))
        store.append(base, "u1", event("e1"))
        store.append(base, "u1", event("e2"))
        // A snapshot can't be replaced while events wait to be uploaded, and the owner's data
        // can't be removed either.
        assertThrows("no new snapshot over pending events", IllegalStateException::class.java) { store.put(base, "u1", JSONObject().put("workspaceId", "u1")) }
        assertThrows("nothing removed while events are pending", IllegalStateException::class.java) { store.remove(base, "u1") }
        // batch fixes the pending events into one batch. Calling it again before acknowledgement
        // returns the same value, and append is refused until the receipt.
        val batch = store.batch(base, "u1")
        assertEquals("a retried upload keeps its batch id", batch, store.batch(base, "u1"))
        assertThrows("no new event while a batch awaits its receipt", IllegalStateException::class.java) { store.append(base, "u1", event("e3")) }
        // An acknowledgement must name exactly the batch's count. Here 1 for a batch of 2 throws
        // and keeps both events.
        assertThrows(IllegalStateException::class.java) { store.acknowledged(base, "u1", 1) }
        assertEquals(2, store.eventCount(base, "u1"))
        store.acknowledged(base, "u1", 2)
        assertEquals(0, store.eventCount(base, "u1"))
        // After the receipt, a plain read returns null; the old snapshot is reachable only with
        // allowStale.
        assertNull("the synced snapshot is no longer used", store.read(base, "u1"))
        assertEquals("s1", store.read(base, "u1", allowStale = true)?.getString("snapshotId"))
        // Once the receipt is in, the next batch call starts a new batch with a different value.
        assertNotEquals("a new batch after the receipt", batch, store.batch(base, "u1"))
    }

    @Test
    fun snapshotOfAnotherWorkspaceAndDamagedMediaAreRefused() {
        // The snapshot's workspaceId u2 doesn't match owner u1, so read throws rather than
        // returning it.
        store.put(base, "u1", JSONObject().put("workspaceId", "u2"))
        assertThrows(IllegalStateException::class.java) { store.read(base, "u1") }
        val bytes = "media".toByteArray()
        // The hash is the digest of the bytes and the size matches, so the pinned copy is served
        // until its content changes.
        val item = CardMedia(MediaPolicy.digest(bytes), "front", "image/png", bytes.size.toLong(), true)
        val source = File.createTempFile("media", ".png", context.cacheDir).apply { writeBytes(bytes) }
        store.pin(base, "u1", item, source)
        val pinned = checkNotNull(store.media(base, "u1", item)) { "a pinned file whose hash matches is served" }
        // Same length with one byte changed, so media returns null for it.
        pinned.writeBytes("mediA".toByteArray())
        assertNull(store.media(base, "u1", item))
    }

    @Test
    fun activeOfflineOwnerIsKeptPerServer() {
        store.activate(base, "u1")
        // A new OfflineStore instance sees the owner, so activate persists it rather than holding
        // it in memory.
        assertEquals("u1", OfflineStore(context).active(base))
        assertNull(store.active("https://other.example"))
        // Passing null clears the active owner for that server only.
        store.activate(base, null)
        assertNull(store.active(base))
    }
}
