package com.lorretec.study

import android.app.Application
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The view model's study rules as the screens drive them, against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner::class)
class LibraryViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val stub = StubServer().start()
    private lateinit var vm: LibraryViewModel

    @Before
    fun signIn() {
        LibraryRepository(app).apply { server = stub.base }.close()
        vm = LibraryViewModel(app)
        await { !it.restoring }
        vm.authenticate("demo@example.com", "study2024", false, true, true, false)
        await { it.account != null && it.hasHomeSnapshot && !it.loading }
    }

    private fun study() {
        vm.join(Book("daily-english", "日常英语 300", "", 12, false))
        val book = await { s -> s.ownedBooks.any { it.trackId == "daily-english" } && !s.loading }
            .ownedBooks.single { it.trackId == "daily-english" }
        vm.startStudy(book)
        await { it.session != null && !it.loading }
    }

    @After
    fun stop() = stub.stop()

    /** Runs the main looper, moving its clock on, until the state matches (and at least settle ms went by). */
    private fun await(settle: Long = 0, condition: (LibraryUiState) -> Boolean): LibraryUiState {
        val start = System.currentTimeMillis()
        val deadline = start + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val state = vm.state.value
            if (condition(state) && System.currentTimeMillis() - start >= settle) return state
            check(System.currentTimeMillis() < deadline) { "state never matched: $state" }
            Thread.sleep(5)
        }
    }

    private fun card() = checkNotNull(vm.state.value.session).items.first()

    private fun rate(): Word {
        val card = card()
        vm.reveal()
        vm.rate("good")
        return card
    }

    @Test
    fun ratingsDrainAndAFailedSaveIsRetriedOrReconciled() {
        study()
        val first = rate()
        assertEquals(first.id, vm.state.value.pending?.cardId)
        assertEquals(1, vm.state.value.savingReviewCount)
        var state = await { it.pending == null && it.savingReviewCount == 0 }
        assertEquals(first.id, state.lastRated?.cardId)
        assertNotEquals(first.id, card().id)

        // Every attempt of the save fails: the rating stays as the pending review, then a retry saves it.
        stub.failNext("/api/mobile/review", 503, times = 4)
        val second = rate()
        state = await { it.savingReviewCount == 0 && it.notice != null }
        assertEquals(second.id, state.pending?.cardId)
        vm.retryPending()
        state = await { it.pending == null && !it.loading }
        assertNull(state.error)
        assertNotEquals(second.id, card().id)

        // Reconciling a save the server never got cancels it, and the card is asked again.
        stub.failNext("/api/mobile/review", 503, times = 4)
        val third = rate()
        await { it.pending != null && it.savingReviewCount == 0 }
        vm.reconcilePending()
        state = await { it.pending == null && !it.loading && it.session != null }
        assertEquals("已核对：服务器没有保存这次评分，已取消，可重新作答", state.notice)
        assertEquals(third.id, card().id)
    }

    @Test
    fun aRevisionConflictIsRetriedOnceForRatingsAndUndo() {
        study()
        stub.failNext("/api/mobile/review", 409, "REVISION_CHANGED")
        val first = rate()
        var state = await { it.pending == null && it.savingReviewCount == 0 }
        assertNull(state.notice)
        assertEquals(first.id, state.lastRated?.cardId)

        stub.failNext("/api/mobile/review-undo", 409, "REVISION_CHANGED")
        vm.undoLastRate()
        state = await { it.lastRated == null && !it.loading }
        assertEquals("已撤销上一张评分", state.notice)
        assertEquals(first.id, card().id)

        // A second conflict in a row is not retried again: the rating waits as the pending review.
        stub.failNext("/api/mobile/review", 409, "REVISION_CHANGED", times = 2)
        val again = rate()
        state = await { it.savingReviewCount == 0 && it.pending != null }
        assertEquals(again.id, state.pending?.cardId)
        assertEquals("服务器暂时无法处理（409）", state.notice)
    }

    @Test
    fun aPageLeftBeforeItLoadedDropsItsResult() {
        vm.navigate(Destination.STATS)
        // Starts the statistics load, which then waits on the server.
        shadowOf(Looper.getMainLooper()).idle()
        vm.navigate(Destination.DECKS)
        await { !it.loadingDestination }
        // Time enough for the statistics request to come back, were it still awaited.
        val state = await(settle = 1_000) { true }
        assertEquals(Destination.DECKS, state.destination)
        assertNull(state.error)
        assertNull(state.stats)
    }
}
