package com.lorretec.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LibraryRepository(application)
    private val mutable = MutableStateFlow(LibraryUiState())
    val state: StateFlow<LibraryUiState> = mutable.asStateFlow()
    private var pending: Job? = null
    private val reviewQueue = kotlin.collections.ArrayDeque<PendingReview>()
    private var lastConfirmedRevision: Int? = null
    private var reviewDrainJob: Job? = null

    /** Resubmits the pending review; on a revision conflict it takes the server's current revision and submits again. */
    fun retryPending() {
        run {
            // Wait for any queue drain to finish so this review is not submitted alongside queued
            // ones.
            reviewDrainJob?.join()
            val current = mutable.value
            val acc = current.account ?: return@run
            var review = current.pending ?: return@run
            // A review is resubmitted only under the account and server it was made on; otherwise
            // this throws rather than dropping it.
            if (!ReviewPolicy.sameContext(review, current.server, acc.id)) {
                throw IllegalStateException("请回到原账号和服务器处理这次评分")
            }
            val candidate = review
            val accepted = runCatching { repository.submit(candidate) {
                // Shows the predicted next card before the server replies; the state is replaced
                // again once the reply arrives.
                ReviewPolicy.previewNext(mutable.value.session, review)?.let { mutable.value = mutable.value.copy(session = it, hintShown = false, answerChecked = false, revealed = false) }
            } }.getOrElse { error ->
                if ((error as? ApiFailure)?.code != "REVISION_CHANGED") throw error
                val bookId = current.selected ?: return@run
                val refreshed = repository.study(bookId, acc.id)
                // Only the revision changes; card and grade stay as reviewed. This second submit
                // is not caught, so a repeated conflict propagates.
                review = candidate.copy(revision = refreshed.revision)
                mutable.value = mutable.value.copy(pending = review)
                repository.submit(review)
            }
            val currentNow = mutable.value
            // Revealed is kept only when the server's next card is not the reviewed one, equals
            // the card already shown, and that card was revealed.
            val keepsNavigation = accepted.study?.items?.firstOrNull()?.let { serverNext ->
                serverNext.id != review.cardId && serverNext == currentNow.session?.items?.firstOrNull() && currentNow.revealed
            } == true
            // With no study in the reply, the confirmed revision is taken as one past the
            // submitted one, e.g. 7 becomes 8.
            lastConfirmedRevision = accepted.study?.revision ?: review.revision + 1
            mutable.value = currentNow.copy(session = accepted.study, pending = null, hintShown = false, answerChecked = false, revealed = keepsNavigation)
            if (accepted.study == null) current.selected?.let { id ->
                val before = mutable.value
                val refreshed = repository.study(id, acc.id)
                mutable.value = before.copy(session = refreshed)
            }
            if (reviewQueue.isNotEmpty()) drainReviewQueue()
        }
    }


    fun reconcilePending() {
        run {
            reviewDrainJob?.join()
            val current = mutable.value
            val acc = current.account ?: return@run
            val review = current.pending ?: return@run
            if (!ReviewPolicy.sameContext(review, current.server, acc.id)) error("Check failed.")
            val saved = repository.reconcile(review)
            // Queued reviews are dropped because the session is cleared and reloaded;
            // queuedReviews is set to 0 to match.
            reviewQueue.clear()
            mutable.value = mutable.value.copy(notice = if (saved) "已核对：这次评分已保存在服务器" else "已核对：服务器没有保存这次评分，已取消，可重新作答", session = null, pending = null, queuedReviews = 0, hintShown = false, answerChecked = false, revealed = false)
            current.selected?.let { id -> val before = mutable.value; val refreshed = repository.study(id, acc.id); mutable.value = before.copy(session = refreshed) }
        }
    }
}
