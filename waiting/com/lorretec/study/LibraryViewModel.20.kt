package com.lorretec.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    private var lastConfirmedRevision: Int? = null
    private var pending: Job? = null
    private var reviewDrainJob: Job? = null

    private lateinit var mutable: MutableStateFlow<LibraryUiState>
    private lateinit var repository: LibraryRepository
    private val reviewQueue = ArrayDeque<PendingReview>()
    private lateinit var state: StateFlow<LibraryUiState>
    
    /**
     * Submits queued reviews one at a time and applies each result to the UI state.
     * A failed submission is dropped from the queue and kept as the pending review.
     */
    private fun drainReviewQueue() {
        // Only one drain runs at a time. A call made while it is active returns, and the running
        // loop picks up reviews added to the queue since.
        if (reviewDrainJob?.isActive == true) return
        reviewDrainJob = viewModelScope.launch {
            while (true) {
                if (reviewQueue.isEmpty()) {
                    mutable.value = mutable.value.copy(pendingRecoveredCount = 0, loading = false)
                    return@launch
                }
                val first = reviewQueue.first()
                val current = mutable.value
                val activeAccount = current.account
                // A changed account or server discards the whole queue and the confirmed revision,
                // because queued reviews belong to the old context.
                if (activeAccount == null || !ReviewPolicy.sameContext(first, current.server, activeAccount.id)) {
                    reviewQueue.clear()
                    lastConfirmedRevision = null
                    mutable.value = mutable.value.copy(pendingRecoveredCount = 0, loading = false)
                    return@launch
                }
                // Raises a queued review to the newest revision already confirmed, never lowers
                // it. Queued at 5 after 7 was confirmed, it is sent as 7.
                var review = lastConfirmedRevision?.takeIf { it > first.revision }?.let { first.copy(revision = it) } ?: first
                try {
                    // True when this is the last queued review or the session has six or fewer
                    // items, and the user is studying this review's deck.
                    val completesCurrentSession = (reviewQueue.size == 1 ||
                        (current.session?.items?.size ?: 0) <= 6) &&
                        current.studying &&
                        current.selected?.id == review.deckId
                    val result = try {
                        repository.submit(review, completesCurrentSession)
                    } catch (failure: ApiFailure) {
                        // Only a revision conflict is retried, and only once. A second failure
                        // reaches the outer catch.
                        if (failure.code != "REVISION_CHANGED") throw failure
                        // The server revision moved on: reload the session and resubmit against its revision.
                        val book = mutable.value.selected ?: Book(review.deckId, "", "", 0, false, true)
                        val refreshed = repository.study(book, activeAccount.id)
                        review = review.copy(revision = refreshed.revision)
                        repository.submit(review, completesCurrentSession)
                    }
                    reviewQueue.removeFirst()
                    // Uses the server's revision when it returns one. Otherwise it assumes one
                    // past the submitted revision, so 7 becomes 8.
                    lastConfirmedRevision = result.study?.revision ?: (review.revision + 1)
                    // State is re-read because it may have changed while the submit was suspended.
                    val liveState = mutable.value
                    // Clears the pending review only if it is the one just confirmed.
                    val keptPending = if (liveState.pending?.requestId == review.requestId) null else liveState.pending
                    val sameDeck = liveState.studying && liveState.selected?.id == review.deckId
                    if (reviewQueue.isEmpty() && sameDeck) {
                        // A failed reload is tolerated. The old session is kept and only the flags
                        // are reset.
                        val study = result.study ?: runCatching {
                            repository.study(liveState.selected ?: Book(review.deckId, "", "", 0, false, true), activeAccount.id)
                        }.getOrNull()
                        if (study != null) {
                            // Render and reveal flags survive only if the first card is unchanged.
                            val sameFirstWord = study.items.firstOrNull()?.let {
                                it.id == liveState.session?.items?.firstOrNull()?.id
                            } ?: false
                            mutable.value = liveState.copy(
                                session = study,
                                pending = keptPending,
                                pendingRecoveredCount = 0,
                                renderReady = sameFirstWord && liveState.renderReady,
                                renderFailed = sameFirstWord && liveState.renderFailed,
                                revealed = sameFirstWord && liveState.revealed,
                                loading = false
                            )
                        } else {
                            mutable.value = liveState.copy(
                                pending = keptPending,
                                pendingRecoveredCount = 0,
                                loading = false
                            )
                        }
                        continue
                    }
                    if (sameDeck && result.study != null) {
                        val queuedCardIds = reviewQueue.map { it.cardId }.toSet()
                        val merged = ReviewPolicy.mergeReplenished(liveState.session, result.study, queuedCardIds)
                        mutable.value = liveState.copy(
                            session = if (merged.items.isEmpty()) liveState.session else merged,
                            pending = keptPending,
                            pendingRecoveredCount = reviewQueue.size,
                            loading = if (merged.items.isEmpty()) liveState.loading else false
                        )
                        continue
                    }
                    mutable.value = liveState.copy(
                        pending = keptPending,
                        pendingRecoveredCount = reviewQueue.size
                    )
                } catch (cancelled: CancellationException) {
                    // Rethrown so cancellation ends the loop instead of being recorded as a failed
                    // review.
                    throw cancelled
                } catch (failure: Throwable) {
                    // The remaining queue is kept but not sent until the drain is started again.
                    reviewQueue.removeFirst()
                    mutable.value = mutable.value.copy(
                        pending = review,
                        pendingRecoveredCount = reviewQueue.size,
                        loading = false,
                        message = failure.message ?: "评分保存失败，请重试或核对"
                    )
                    return@launch
                }
            }
        }
    }
}
