/*
 * Loads an account's deck overview: the remote fetch starts concurrently, any cached overview is
 * shown first, then offline, pending and pending-challenge values go into the state before the
 * remote overview replaces the cached one.
 */
package com.lorretec.study

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun LibraryViewModel.authenticateAndLoad(account: Account, scope: CoroutineScope) {
    val remote = scope.async { fetchAuthenticateOverview(account) }
    // Show the cached overview while the remote one is still loading.
    repository.cachedOverview(account.id)?.let {
        applyOverview(it)
    }
    val offline = repository.offline.count(repository.server, account.id)
    val pending = repository.pending(account.id)
    val pendingChallenge = repository.pendingChallenge(account.id)
    mutable.value = mutable.value.copy(
        offlineCount = offline,
        pending = pending,
        pendingChallenge = pendingChallenge
    )
    // If the remote fetch failed, await rethrows here, leaving the cached overview and counts
    // applied.
    applyOverview(remote.await())
}
