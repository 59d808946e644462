package com.lorretec.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

class LibraryViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val repository = LibraryRepository(application)
    private val mutable = MutableStateFlow(LibraryUiState())
    val state: StateFlow<LibraryUiState> = mutable

    fun openChallenge(book: Book?, mode: String, fresh: Boolean) {
        // Calls made while loading are dropped, leaving tab and mode unchanged.
        if (mutable.value.loading) return
        mutable.value = mutable.value.copy(
            tab = Destination.CHALLENGE,
            challenge = null,
            challengeBook = book ?: mutable.value.challengeBook,
            challengeMode = mode,
            error = null,
            lastResult = false,
            lastAnswer = null,
        )
        if (fresh) {
            // If the account, its id or a book is missing, the challenge stays null and no reload
            // follows.
            run {
                val current = mutable.value
                val account = current.account ?: return@run
                val userId = account.id ?: return@run
                val selectedBook = current.challengeBook ?: return@run
                // The round is cleared before the new challenge is requested.
                repository.clearRound(userId, selectedBook.id, mode)
                mutable.value = mutable.value.copy(challenge = repository.challenge(userId, selectedBook, mode))
            }
            return
        }
        reload()
    }

    fun submitChallenge(answer: String) {
        val current = mutable.value
        val account = current.account ?: return
        val userId = account.id ?: return
        val page = current.challenge ?: return
        val word = page.items.getOrNull(page.index) ?: return
        // A blank answer, a saved page or an answer already pending is ignored, so one item is not
        // sent twice.
        if (current.loading || current.pendingChallenge != null || page.saved || answer.isBlank()) return
        // Answers are cut to 800 characters, and each submission gets a new random id.
        val pendingChallenge = PendingChallenge(
            current.server,
            userId,
            page.deckId,
            word.id,
            word.mode,
            word.token,
            answer.take(800),
            UUID.randomUUID().toString(),
        )
        if (current.offline) {
            // Offline answers are stored locally; the page and the pending count come from the local store.
            run {
                val (_, offlinePage) = repository.offline.challengeAnswer(current.server, userId, pendingChallenge, page)
                mutable.value = mutable.value.copy(
                    message = null,
                    pending = repository.offline.count(current.server, userId),
                    challenge = offlinePage,
                )
            }
            return
        }
        // The result is shown at once from a local check; while pendingChallenge is set, the guard
        // above turns away further submits.
        mutable.value = current.copy(
            challenge = page.copy(result = LearningPolicy.correct(answer, word.answer)),
            pendingChallenge = pendingChallenge,
        )
        retryChallenge()
    }
}
