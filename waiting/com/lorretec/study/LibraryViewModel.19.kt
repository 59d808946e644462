package com.lorretec.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

// Undo-last-rate and schedule-current-card actions: they read the current study state, call the
// repository (retrying once with a fresh revision after REVISION_CHANGED), and publish the result.
class LibraryViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = LibraryRepository(application)
    private val _uiState = MutableStateFlow(LibraryUiState())
    private var reviewDrainJob: Job? = null

    private var lastConfirmedRevision: Int? = null

    fun undoLastRate() = run {
        // Wait for any in-flight review drain to finish first, so the state read below includes
        // its results.
        reviewDrainJob?.join()
        val state = _uiState.value
        val account = state.account ?: return@run
        val book = state.selected ?: return@run
        val lastRated = state.lastRated ?: return@run
        if (state.offline) error("离线模式暂不支持撤销，请联网后使用")
        // Send the newer of the two revisions, with a missing value counting as 0. For example,
        // session 5 and last confirmed 7 sends 7.
        val baseline = maxOf(state.session?.revision ?: 0, lastConfirmedRevision ?: 0)
        val confirmed = try {
            repository.undoLastReview(book, account.id, baseline, lastRated.requestId)
        } catch (error: ApiFailure) {
            // Only a revision conflict is retried, and only once. A failure of the retried call
            // propagates.
            if (error.code != "REVISION_CHANGED") throw error
            val refreshed = repository.study(book, account.id)
            repository.undoLastReview(book, account.id, refreshed.revision, lastRated.requestId)
        }
        // Remember the server-confirmed revision so the next action never sends an older baseline
        // than the session shows.
        lastConfirmedRevision = confirmed.revision
        _uiState.value = _uiState.value.copy(
            reviewUndoRequestId = null,
            savingAction = false,
            undoPending = false,
            actionPending = false,
            message = "已撤销上一张评分",
            session = confirmed
        )
        return@run
    }

    fun scheduleCurrentCard(mode: String) = run {
        reviewDrainJob?.join()
        val state = _uiState.value
        val account = state.account ?: return@run
        val book = state.selected ?: return@run
        val card = state.session?.items?.firstOrNull() ?: return@run
        if (state.offline) error("离线模式暂不支持暂停或跳过，请联网后使用")
        val session = state.session
        // The session is non-null here because the card lookup above returned early otherwise.
        val baseline = maxOf(session!!.revision, lastConfirmedRevision ?: 0)
        val confirmed = try {
            repository.scheduleCard(book, account.id, baseline, card.id, mode)
        } catch (error: ApiFailure) {
            if (error.code != "REVISION_CHANGED") throw error
            val refreshed = repository.study(book, account.id)
            repository.scheduleCard(book, account.id, refreshed.revision, card.id, mode)
        }
        lastConfirmedRevision = confirmed.revision
        // Any mode other than "suspend" gets the skip message.
        val message = if (mode == "suspend") "已标记太熟，不再安排复习" else "今天先跳过这张卡片"
        _uiState.value = _uiState.value.copy(
            reviewUndoRequestId = null,
            savingAction = false,
            undoPending = false,
            actionPending = false,
            message = message,
            session = confirmed
        )
        return@run
    }
}
