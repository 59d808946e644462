package com.lorretec.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.collections.ArrayDeque

class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LibraryRepository()
    private val mutable = MutableStateFlow(LibraryUiState())
    private val state: StateFlow<LibraryUiState> = mutable
    private val reviewQueue = ArrayDeque<PendingReview>()
    private var reviewDrainJob: Job? = null
    private var lastConfirmedRevision: Int? = null

    fun selectUnits(ids: Set<String>, ringSize: Int, groupMode: String?, groupSize: Int?) = run {
        // Wait for queued reviews to finish draining before reading the state.
        reviewDrainJob?.join()
        val current = mutable.value
        val book = current.selected ?: return@run
        val account = current.account ?: return@run
        val session = current.session ?: return@run
        check(current.pending == null) { "请先确认上一条评分" }
        // Take the higher of the session's revision and the last confirmed one, so a session older
        // than an already confirmed review is not sent with a stale revision.
        val knownRevision = maxOf(session.revision, lastConfirmedRevision ?: 0)
        val selected = try {
            repository.selectUnits(book, account.id, knownRevision, ids, ringSize, groupMode, groupSize)
                ?: repository.study(book, account.id)
        } catch (failure: ApiFailure) {
            // Only a revision conflict is retried, and only once; any other failure, or a second
            // conflict, propagates.
            if (failure.code != "REVISION_CHANGED") throw failure
            // The server moved on: reload the session and retry against its revision
            val studied = repository.study(book, account.id)
            repository.selectUnits(book, account.id, studied.revision, ids, ringSize, groupMode, groupSize)
                ?: repository.study(book, account.id)
        }
        lastConfirmedRevision = selected.revision
        mutable.value = mutable.value.copy(
            session = selected,
            pending = null,
            revealed = false,
            renderReady = false,
            complete = false,
        )
    }

    fun rate(rating: String) {
        val current = mutable.value
        val account = current.account ?: return
        val book = current.selected ?: return
        val session = current.session ?: return
        val card = session.items.firstOrNull() ?: return
        if (!current.studying || !current.revealed || current.loading || current.pending != null) return
        if (card.rich && !(card.renderable && current.renderReady)) return
        // A card already waiting in the queue is not rated twice.
        if (reviewQueue.any { it.cardId == card.id }) return
        if (current.offline) {
            run {
                val next = repository.rateOffline(book, account.id, card, rating)
                mutable.value = mutable.value.copy(
                    notice = "已保存在本机，联网后上传",
                    pendingCount = repository.offline.count(current.server, account.id),
                    session = next,
                    revealed = false,
                    renderReady = false,
                    complete = false,
                )
            }
            return
        }
        val expectedRevision = maxOf(session.revision, lastConfirmedRevision ?: session.revision)

        val review = PendingReview(current.server, account.id, book.id, card.id, rating, UUID.randomUUID().toString(), expectedRevision, card.scheduleToken)
        ReviewPolicy.validate(review)
        val optimizedSession = ReviewPolicy.previewNext(session, review)
        // Enqueue before updating state so queued includes this review.
        reviewQueue.addLast(review)
        if (optimizedSession != null) {
            // Show the locally predicted session while the review waits in the queue
            val freshIntroduced = session.fresh > 0 && (session.learning == 0 && session.review == 0 || session.learned < session.scopeTotal)
            val nextSession = optimizedSession.copy(
                total = if (rating == "again") optimizedSession.total else maxOf(optimizedSession.total - 1, 0),
                fresh = if (freshIntroduced) maxOf(optimizedSession.fresh - 1, 0) else optimizedSession.fresh,
                learned = if (freshIntroduced) minOf(optimizedSession.learned + 1, optimizedSession.scopeTotal) else optimizedSession.learned,
            )
            mutable.value = current.copy(
                notice = null,
                today = if (freshIntroduced) current.today + 1 else current.today,
                session = nextSession,
                queued = reviewQueue.size,
                pending = review,
                revealed = false,
                renderReady = false,
                complete = false,
                error = null,
            )
        } else {
            // With no local prediction, the UI waits for the server's next card.
            mutable.value = current.copy(
                notice = null,
                queued = reviewQueue.size,
                pending = review,
                revealed = false,
                renderReady = false,
                complete = false,
                awaitingNext = true,
                error = null,
            )
        }
        drainReviewQueue()
    }

}
