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
    internal val repository = LibraryRepository(application.applicationContext)

    internal val mutable = MutableStateFlow(
        LibraryUiState(
            server = repository.server,
            preferences = repository.preferences.read(),
            hasAi = repository.hasAi,
            consented = repository.hasAiConsent(),
            reviewWork = repository.review.currentWork(),
        )
    )
    val state: StateFlow<LibraryUiState> = mutable

    private var generation = 0
    private var pending: Job? = null
    private var recoveryQueued = false

    private fun run(
        quiet: Boolean = false,
        loadingDestination: Boolean = false,
        block: suspend () -> Unit,
    ) {
        // While a transfer is busy, new runs are dropped, not queued.
        if (mutable.value.transferBusy) return
        // Each call takes a new token, so only the latest run may publish errors or clear the busy
        // flags. A superseded run only stops.
        val token = ++generation
        // A cancelled run rethrows at the CancellationException catch, so it never reports an
        // error.
        pending?.cancel()
        pending = viewModelScope.launch {
            mutable.value = mutable.value.copy(
                notice = null,
                loadingDestination = loadingDestination,
                busy = !quiet,
                error = null,
            )
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only the most recent run may publish its failure.
                if (token == generation) {
                    if (error is ApiFailure && error.status == 401) {
                        // The session was rejected: drop it and start over signed out.
                        repository.clearClosedAccountSession()
                        mutable.value = LibraryUiState(
                            server = repository.server,
                            preferences = repository.preferences.read(),
                            error = error.message,
                        )
                    } else {
                    mutable.value = mutable.value.copy(
                        closurePending = error is ApiFailure && error.code == "ACCOUNT_CLOSURE_PENDING",
                        error = error.message ?: "暂时无法连接，请重试",
                    )
                    }
                }
            } finally {
                // A cancelled older run reaches here after the counter has moved on. This check
                // keeps it from clearing the newer run's busy state.
                if (generation == token) {
                    mutable.value = mutable.value.copy(
                        accountBusy = false,
                        loadingDestination = false,
                        busy = false,
                    )
                    // Recovery waits for the run to settle. It fires only if still connected with
                    // offline items or a pending entry.
                    if (recoveryQueued) {
                        recoveryQueued = false
                        if (mutable.value.connected && (mutable.value.offlineCount > 0 || mutable.value.pending != null)) {
                            recoverConnection()
                        }
                    }
                }
            }
        }
    }

    fun reconnect() = run {
        val account = repository.account()
        mutable.value = mutable.value.copy(
            account = account,
            guest = account == null && mutable.value.guest,
            accountBusy = false,
            offlineActive = repository.offlineActive,
        )
        // Accounts still needing password setup skip loading offline, pending and owned data.
        if (account != null && !account.passwordSetupRequired) {
            mutable.value = mutable.value.copy(
                offlineCount = repository.offline.count(repository.server, account.id),
                pending = repository.pending(account.id),
                pendingChallenge = repository.pendingChallenge(account.id),
                pendingImport = repository.pendingImport(account.id),
            )
            loadOwned(account.id)
        }
        if (mutable.value.guest || mutable.value.destination == Destination.LIBRARY) loadCatalogue(false)
    }

}
