package com.lorretec.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// This file shows one part of the LibraryViewModel class. The part holds the
// reloadPage routine, which re-reads the library state for the current
// destination and publishes the updated UI state, and the fields that the
// class keeps its state in.
//
// Members used here and declared elsewhere in the class:
//   private fun run(quiet: Boolean, loadingDestination: Boolean, task: suspend () -> Unit)
//   private suspend fun loadCatalogue(force: Boolean)
//   suspend fun loadOwned(owner: String)
//   fun next()
class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LibraryRepository.create(application)
    private val mutable = MutableStateFlow(LibraryUiState())
    private var pending: Job? = null
    val state: StateFlow<LibraryUiState> = mutable.asStateFlow()

    /**
     * A non-quiet reload passes force = true to loadCatalogue.
     */
    private fun reloadPage(quiet: Boolean = true) = run(quiet, loadingDestination = true) {
        // Destination and account come from this snapshot, but each write copies the latest
        // mutable.value so that fields changed during the suspending repository calls are kept.
        val current = mutable.value
        when (current.destination) {
            Destination.LIBRARY -> loadCatalogue(force = !quiet)
            // Skipped while a challenge save is running, so a reload cannot replace the challenge
            // being saved.
            Destination.CHALLENGE -> if (!current.challengeSaving) {
                val pendingAttempt = repository.pendingChallenge(current.account?.id ?: return@run)
                // Published before a book is chosen, so it stays set even when no owned book
                // exists and the task returns early.
                mutable.value = mutable.value.copy(pendingChallenge = pendingAttempt)
                // Books are picked from the state read before the request.
                val book = pendingAttempt?.let { pending -> current.ownedBooks.firstOrNull { it.id == pending.deckId } }
                    ?: current.challengeBook?.takeIf { saved -> current.ownedBooks.any { it.id == saved.id } }
                    ?: current.ownedBooks.firstOrNull()
                    ?: return@run
                // A pending attempt's mode takes precedence over the mode kept in state.
                val mode = pendingAttempt?.mode ?: current.challengeMode
                val snapshot = repository.challenge(current.account?.id ?: return@run, book, mode)
                mutable.value = mutable.value.copy(challenge = snapshot, challengeBook = book, challengeMode = mode)
            }
            Destination.DECKS -> current.account?.let { account ->
                mutable.value = mutable.value.copy(practice = repository.pending(account.id))
                loadOwned(account.id)
            }
            Destination.STATS -> current.account?.let { account ->
                mutable.value = mutable.value.copy(stats = repository.statistics(account.id))
            }
            Destination.JOURNEY -> current.account?.let { account ->
                mutable.value = mutable.value.copy(stats = repository.statistics(account.id))
            }
            // No statistics are loaded while the account still needs a password set up.
            Destination.ACCOUNT -> current.account?.takeUnless { it.passwordSetupRequired }?.let { account ->
                mutable.value = mutable.value.copy(stats = repository.statistics(account.id))
            }
            // Without an account, the backlog is null, the offline count is 0 and the ready list
            // is empty.
            Destination.PREFERENCES -> mutable.value = mutable.value.copy(
                cacheBytes = repository.cacheSize().toLong(),
                uploadBacklog = current.account?.let { repository.uploadIssue(it.id) },
                offlineCount = current.account?.let { repository.offline.count(current.server, it.id) } ?: 0,
                offlineReady = current.account?.let { repository.offline.ready(current.server, it.id) }.orEmpty(),
            )
        }
    }
}
