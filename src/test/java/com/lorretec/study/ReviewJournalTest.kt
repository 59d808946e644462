/*
 * Tests ReviewJournal, which keeps one pending rating per server and account in SharedPreferences
 * as a PendingReview. Saving the same request again replaces it, while a rating with another
 * request id is refused. clear removes the entry only for the matching request id. Malformed
 * reviews and unreadable stored entries raise exceptions instead of being kept or replaced.
 */
package com.lorretec.study

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A rating is journaled before it is sent and kept until the matching receipt clears it. */
@RunWith(RobolectricTestRunner::class)
class ReviewJournalTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val journal = ReviewJournal(context)
    /**
     * A well-formed review with a lowercase UUID request id and a 64-character hash; the tests
     * alter one field at a time.
     */
    private val review = PendingReview(
        "https://cards.example", "u1", "deck", "c1", "good",
        "0f8fad5b-d9cb-469f-a165-70867728950e", 4, "ab".repeat(32),
    )

    @Test
    fun onePendingRatingPerAccountUntilItsOwnReceiptClearsIt() {
        journal.save(review)
        // Same request with a new revision replaces the first, and a new ReviewJournal reads it
        // back from storage.
        journal.save(review.copy(revision = 5))
        assertEquals(review.copy(revision = 5), ReviewJournal(context).read(review.server, "u1"))
        assertThrows("another rating waits for the first", IllegalStateException::class.java) { journal.save(review.copy(cardId = "c2", requestId = "1f8fad5b-d9cb-469f-a165-70867728950e")) }
        assertThrows("an older receipt leaves it", IllegalStateException::class.java) { journal.clear(review.copy(requestId = "2f8fad5b-d9cb-469f-a165-70867728950e")) }
        journal.clear(review)
        assertNull(journal.read(review.server, "u1"))
    }

    @Test
    fun malformedRatingsAreNeverJournaled() {
        // Each is refused and nothing is stored: a host with capitals and a trailing slash, an
        // uppercase request id, or an unknown rating.
        assertThrows(IllegalArgumentException::class.java) { journal.save(review.copy(server = "https://Cards.example/")) }
        assertThrows(IllegalArgumentException::class.java) { journal.save(review.copy(requestId = review.requestId.uppercase())) }
        assertThrows(IllegalArgumentException::class.java) { journal.save(review.copy(rating = "perfect")) }
        assertNull(journal.read(review.server, "u1"))
    }

    @Test
    fun unreadableEntryBlocksRatingUntilResolved() {
        // The key is the digest of server|owner, so this puts unparseable JSON where read looks.
        // Both read and save then throw instead of overwriting it.
        context.getSharedPreferences("pending-review-v1", Context.MODE_PRIVATE).edit()
            .putString(MediaPolicy.digest("${review.server}|u1".toByteArray()), "{broken").commit()
        assertThrows(IllegalStateException::class.java) { journal.read(review.server, "u1") }
        assertThrows(IllegalStateException::class.java) { journal.save(review) }
    }
}
