package com.lorretec.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LibraryRepository(application)
    private val mutable = MutableStateFlow(LibraryUiState())
    private var challengeWrite: Job? = null

    fun retryChallenge(cancel: Boolean) {
        val state = mutable.value
        val me = state.account?.id ?: return
        val pending = state.pendingChallenge ?: return
        // Refuses a second submit while one is saving, and a pending answer recorded for a
        // different server or account.
        if (state.challengeSaving || pending.server != state.server || pending.owner != me) return
        mutable.value = state.copy(
            challengeSaving = true,
            challengeError = null
        )
        challengeWrite = viewModelScope.launch {
            try {
                val receipt = repository.submitChallenge(
                    pending = pending,
                    cancelled = cancel
                )
                // The live page is reused only if the state still holds this request and the same
                // deck and mode; otherwise the round is reloaded from the repository.
                val live = mutable.value.challenge
                val synced = if (
                    live != null &&
                    pending.sameRequest(me) &&
                    live.deckId == pending.deckId &&
                    live.mode == pending.mode
                ) {
                    live
                } else {
                    repository.challengeRound(
                        pending.server,
                        me,
                        pending.deckId,
                        pending.mode
                    )
                }
                // -1 means the answered card (matched by id and token) is not in the round any
                // more, so the outcome is null.
                val originalIndex = synced?.originalIndex(pending) ?: -1
                val next = if (synced != null && originalIndex >= 0) {
                    // A matching lastRequestId means this request was already counted, so a retry
                    // adds nothing to correctCount.
                    val correctDelta = if (
                        !receipt.cancelled &&
                        receipt.correct &&
                        synced.lastRequestId != pending.requestId
                    ) 1 else 0
                    // Example: synced.index 4 and originalIndex 3 means the server already moved
                    // on, so index stays 4 with no reveal or feedback.
                    val serverAdvanced = synced.index > originalIndex && !receipt.cancelled
                    val nextIndex = if (serverAdvanced) synced.index else originalIndex
                    val feedback = if (!serverAdvanced && !receipt.cancelled) receipt.correct else null
                    synced.copy(
                        index = nextIndex,
                        correctCount = synced.correctCount + correctDelta,
                        reveal = !serverAdvanced && !receipt.cancelled,
                        feedback = feedback,
                        lastRequestId = pending.requestId
                    )
                } else {
                    null
                }
                repository.completeChallenge(
                    pending = pending,
                    outcome = next
                )
                // Another request, account or server may have replaced the state during the
                // suspend calls; if so, leave it alone.
                if (pending.sameRequest(me)) {
                    val current = mutable.value
                    val currentChallenge = current.challenge
                    var currentSame = false
                    // The screen may already have moved past the saved question while the answer was syncing.
                    val committedNext = if (
                        next != null &&
                        !receipt.cancelled &&
                        currentChallenge != null &&
                        currentChallenge.deckId == pending.deckId &&
                        currentChallenge.mode == pending.mode &&
                        currentChallenge.index > next.index
                    ) {
                        // The index from the screen wins and is saved again, so the stored round
                        // does not fall back to the answered card.
                        currentSame = true
                        next.copy(
                            index = currentChallenge.index,
                            reveal = false,
                            feedback = null
                        )
                    } else {
                        next
                    }
                    mutable.value = current.copy(
                        status = null,
                        challenge = committedNext,
                        pendingChallenge = null,
                        challengeSaving = false,
                        challengeError = null
                    )
                    if (currentSame && committedNext != null) {
                        repository.saveRound(me, committedNext, pending.server)
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so cancelling the job is not reported as a sync error.
                throw error
            } catch (error: Exception) {
                if (pending.sameRequest(me)) {
                    val current = mutable.value
                    val currentChallenge = current.challenge
                    val target = currentChallenge?.takeIf {
                        it.deckId == pending.deckId && it.mode == pending.mode
                    }
                    val targetIndex = target?.originalIndex(pending) ?: -1
                    // On failure the screen returns to the answered card and shows feedback
                    // computed locally, so the answer can be retried.
                    val postedAnswer = if (currentChallenge != null && targetIndex >= 0) {
                        currentChallenge.copy(
                            index = targetIndex,
                            reveal = false,
                            feedback = LearningPolicy.correct(
                                pending.answer,
                                currentChallenge.items[targetIndex].answer
                            )
                        )
                    } else {
                        currentChallenge
                    }
                    mutable.value = current.copy(
                        challenge = postedAnswer,
                        challengeError = error.message ?: "这次答案还没同步，请重试。"
                    )
                }
            } finally {
                // Only the request that set challengeSaving may clear it.
                if (pending.sameRequest(me)) {
                    mutable.value = mutable.value.copy(challengeSaving = false)
                }
            }
        }
    }

    fun nextChallenge() {
        val state = mutable.value
        val challenge = state.challenge ?: return
        // Advancing needs feedback, so a question cannot be skipped before it is answered.
        if (state.loading || challenge.feedback == null) return
        val next = challenge.copy(
            index = challenge.index + 1,
            reveal = false,
            feedback = null
        )
        if (state.pendingChallenge != null) {
            // While an answer is syncing, the screen may move ahead locally, but not past the last
            // item and without saving.
            if (state.challengeSaving && next.index < challenge.items.size) {
                mutable.value = state.copy(challenge = next)
            }
            return
        }
        if (!challenge.saved) return
        run(true) {
            val owner = checkNotNull(state.account).id
            repository.saveRound(owner, next)
            mutable.value = mutable.value.copy(
                status = null,
                challenge = next,
                localChallengeAnswer = null
            )
        }
    }

    // True while the state still belongs to this server, owner and pending request.
    private fun PendingChallenge.sameRequest(owner: String): Boolean {
        val state = mutable.value
        return state.server == server &&
            state.account?.id == owner &&
            state.pendingChallenge?.requestId == requestId
    }

    private fun ChallengePage.originalIndex(challenge: PendingChallenge): Int =
        items.indexOfFirst { it.id == challenge.cardId && it.token == challenge.token }
}
