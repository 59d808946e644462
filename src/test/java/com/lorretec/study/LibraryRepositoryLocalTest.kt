/*
 * Exercises LibraryRepository's records that live only on the device: the server setting, a saved
 * import preview, guest answers and reading positions, upload issues and saved challenge rounds.
 * Several checks write through one repository and read back through a fresh
 * LibraryRepository(context), which shows the value was persisted rather than held in that
 * instance.
 */
package com.lorretec.study

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The repository's records that stay on the phone: no server is reached. */
@RunWith(RobolectricTestRunner::class)
class LibraryRepositoryLocalTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val repository = LibraryRepository(context)
    /**
     * A one-question fixture reused by both challenge tests.
     */
    private val question = ChallengeQuestion("c1", "spell", "apple", "a…", "apple", "typing", "t1", "en-US", emptyList())

    @Test
    fun serverSettingIsNormalisedAndOnlyLoopbackMayUsePlainHttp() {
        assertEquals(ServerAddress.DEFAULT, repository.server)
        repository.server = " HTTPS://Cards.Example:443/ "
        // Whitespace is trimmed, scheme and host are lower-cased, and the default port 443 and the
        // trailing slash are dropped.
        assertEquals("https://cards.example", repository.server)
        repository.server = "http://127.0.0.1:8080"
        // A new repository reads the stored value back.
        assertEquals("http://127.0.0.1:8080", LibraryRepository(context).server)
        assertThrows(IllegalArgumentException::class.java) { repository.server = "http://cards.example" }
        assertThrows(IllegalArgumentException::class.java) { repository.server = "https://cards.example/app?x=1" }
        // Neither refused assignment replaced the previous setting.
        assertEquals("http://127.0.0.1:8080", repository.server)
    }

    @Test
    fun importConfirmationWithoutModeSurvivesARestartUntilCleared() {
        val preview = ImportPreview("tok", "Deck", 12, 1, 3, "w1\nw2", repository.server, "u1")
        repository.saveImport(preview)
        assertEquals(preview, LibraryRepository(context).pendingImport("u1"))
        // Saved previews are kept per account.
        assertNull("another account sees no confirmation", repository.pendingImport("u2"))
        repository.clearImport("u1")
        assertNull(repository.pendingImport("u1"))
    }

    @Test
    fun guestAnswersCountEachCardOnceAndTheRecentBookComesFirst() {
        val first = Book("b1", "One", "", 10, false)
        val second = Book("b2", "Two", "", 10, false)
        val word = Word("w1", "apple", "苹果", "", "", "en-US", "")
        repository.recordGuestAnswer(second, word)
        repository.recordGuestAnswer(second, word)
        repository.recordGuestAnswer(second, word.copy(id = "w2"))
        repository.recordGuestAnswer(first, word)
        // The repeated answer counts once, so b2 has 2 distinct cards and b1 has 1; b1 comes first
        // because it was answered last, though it is listed second.
        assertEquals(listOf(GuestReading(first, 1), GuestReading(second, 2)), repository.guestReading(listOf(second, first)))
        repository.savePosition(first, null, 7)
        assertEquals(7, repository.position(first, null))
        // Positions are keyed by reader: the guest's 7 is not seen for u1.
        assertEquals("a signed-in reader keeps a position of their own", 0, repository.position(first, "u1"))
    }

    @Test
    fun uploadIssueAndItsPauseAreWrittenAndClearedTogether() {
        repository.uploadIssue("u1", "paused", blocked = true)
        assertEquals("paused", repository.uploadIssue("u1"))
        assertTrue(repository.uploadBlocked("u1"))
        repository.uploadIssue("u1", null)
        assertNull(repository.uploadIssue("u1"))
        // Clearing the issue also lifts blocked.
        assertEquals(false, repository.uploadBlocked("u1"))
    }

    @Test
    fun savedChallengeRoundIsReusedOnlyWhileUnfinished() = runBlocking {
        val book = Book("deck", "Deck", "", 1, false, owned = true)
        val open = ChallengePage("deck", "spell", 1, 0, listOf(question))
        repository.saveRound("u1", open)
        // Index 0 of a one-question round is unfinished, so the saved round is returned as is.
        assertEquals(open, repository.challenge("u1", book, "spell"))
        // A finished round asks the server for a new one; this server refuses connections.
        repository.server = "http://127.0.0.1:1"
        // Index 1 equals the question count, so the round is finished and a new one must be
        // fetched, which fails here.
        repository.saveRound("u1", open.copy(index = 1))
        assertThrows(ApiFailure::class.java) { runBlocking { repository.challenge("u1", book, "spell") } }
        // assertThrows returns the exception, so Unit makes runBlocking, and with it the test
        // method, return Unit as JUnit requires.
        Unit
    }

    @Test
    fun completingAChallengeStoresTheRoundAndDropsThePendingAnswer() = runBlocking {
        val pending = PendingChallenge(repository.server, "u1", "deck", "c1", "spell", "t1", "apple", "r1")
        ChallengeJournal(context).save(pending)
        assertEquals(pending, repository.pendingChallenge("u1"))
        val next = ChallengePage("deck", "spell", 1, 1, listOf(question), index = 1, correctCount = 1, saved = true, feedback = true, lastRequestId = "r1")
        repository.completeChallenge(pending, next)
        // completeChallenge drops the journal entry and stores next as the round for this server,
        // account, deck and mode.
        assertNull(repository.pendingChallenge("u1"))
        assertEquals(next, repository.challengeRound(repository.server, "u1", "deck", "spell"))
    }
}
