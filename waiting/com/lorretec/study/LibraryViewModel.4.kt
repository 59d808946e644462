package com.lorretec.study

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LibraryViewModel(app: Application) : AndroidViewModel(app) {
    private var pending: Job? = null
    private var recoveryQueued = false
    private val repository = LibraryRepository(app)
    private val mutable = MutableStateFlow(LibraryUiState())
    val state: StateFlow<LibraryUiState> = mutable.asStateFlow()

    private fun recoverConnection() {
        val snapshot = mutable.value
        // A recovery requested while a load is running is only flagged, so two loads never
        // overlap.
        if (snapshot.loading) {
            recoveryQueued = true
            return
        }
        if (
            snapshot.loading ||
            snapshot.transferBusy ||
            snapshot.account == null ||
            snapshot.editor != null
        ) {
            return
        }
        // When already connected and studying, with pending work for the selected deck, retrying
        // that work replaces a full reconnect.
        if (
            snapshot.connected &&
            snapshot.studying &&
            snapshot.pending?.deckId == snapshot.selected?.id &&
            snapshot.pending != null
        ) {
            retryPending()
            return
        }
        run {
            val latest = mutable.value
            if (
                latest.loading ||
                latest.transferBusy ||
                latest.account == null ||
                latest.editor != null
            ) {
                return@run
            }
            // Setting loading here makes any further recovery request take the queued path above.
            mutable.value = latest.copy(
                loading = true,
                recovering = true,
                error = "正在恢复与远端同步服务的连接…"
            )
            runCatching {
                repository.validateSession()
                val fresh = mutable.value
                // Decks are reloaded only when nothing is selected, or when offline with pending
                // work for another deck. Otherwise a valid session is enough.
                if (
                    fresh.selected == null ||
                    (!fresh.connected && fresh.pending?.deckId != fresh.selected.id)
                ) {
                    repository.syncPending()
                    val decks = repository.decks().sortedBy { it.position }
                    // Keeps the current deck if it is still listed, using the refreshed copy.
                    // Otherwise falls back to the lowest position, or null when there are no
                    // decks.
                    val selected = fresh.selected
                        ?.takeIf { current -> decks.any { it.id == current.id } }
                        ?.let { current -> decks.firstOrNull { it.id == current.id } }
                        ?: decks.firstOrNull()
                    if (selected != null) {
                        try {
                            repository.cacheDeck(selected)
                            repository.upgradeCachedImports()
                        } catch (error: Exception) {
                            // Caching failures must not fail the recovery, but cancellation is
                            // rethrown so the coroutine still stops.
                            if (error is kotlinx.coroutines.CancellationException) throw error
                        }
                    }
                    mutable.value = mutable.value.copy(
                        selected = selected,
                        decks = decks,
                        decksLoaded = true,
                        feedback = null,
                        connected = true,
                        offline = false
                    )
                }
            }
                .onSuccess {
                    mutable.value = mutable.value.copy(
                        loading = false,
                        connected = true,
                        offline = false,
                        recovering = false,
                        error = null
                    )
                    if (mutable.value.selected?.canStudy == true) loadQueue()
                }
                .onFailure { failure ->
                    if (failure is kotlinx.coroutines.CancellationException) throw failure
                    val authenticated = failure.isNativeAuthenticationFailure()
                    // Offline mode applies only when a cached state exists and the failure is not
                    // a 401. A 401 without a cache asks for a new login.
                    mutable.value = mutable.value.copy(
                        loading = false,
                        recovering = false,
                        connected = false,
                        offline = !authenticated && mutable.value.cachedState != null,
                        error = if (authenticated && mutable.value.cachedState == null) {
                            "身份已经过期，请重新登录。"
                        } else if (mutable.value.cachedState != null) {
                            "正在离线状态下工作 — 可继续背诵已下载的内容。"
                        } else "正在等待连接恢复…"
                    )
                }
        }
    }

    fun preferences(value: NativePreferences) {
        run {
            withContext(Dispatchers.IO) {
                repository.savePreferences(value)
            }
            mutable.value = mutable.value.copy(
                preferences = value,
                feedback = "偏好已保存到本机"
            )
            // Turning auto-upload off cancels scheduled uploads. Turning it on schedules nothing
            // here.
            if (!value.autoUpload) {
                UploadScheduler.cancel(getApplication())
            }
        }
    }

    fun clearMediaCache() {
        run {
            repository.clearCache()
            mutable.value = mutable.value.copy(
                cacheBytes = repository.cacheSize(),
                feedback = "已清理媒体缓存，学习记录和离线资料保留"
            )
        }
    }

    fun checkRelease() {
        viewModelScope.launch {
            // A failed release check leaves the previous release value unchanged.
            runCatching { repository.release() }
                .onSuccess { release ->
                    mutable.value = mutable.value.copy(release = release)
                }
        }
    }

    suspend fun preload(book: Book, card: Word) {
        val snapshot = mutable.value
        val accountId = snapshot.account?.id ?: return
        val manager = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        // Only Wi-Fi counts as unmetered. With no active network, this is false.
        val unmetered = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        if (
            snapshot.offline ||
            !PreferencePolicy.preload(snapshot.preferences.audio, unmetered)
        ) {
            return
        }
        try {
            // 只预下载不超过 2 MB 的正面音频
            val first = repository.mediaManifest(book, card, accountId)
                .firstOrNull {
                    // The limit is 2L * 1024 * 1024 = 2,097,152 bytes. Only the first entry that
                    // is available front-side audio within it is fetched.
                    it.audio && it.side == "front" && it.available && it.size <= 2L * 1024 * 1024
                }
                ?: return
            repository.mediaFile(book, card, accountId, first)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // 预下载失败时直接忽略。
        }
    }

    fun refreshCaptcha() {
        run {
            mutable.value = mutable.value.copy(captcha = repository.captcha())
        }
    }

    private fun Throwable.isNativeAuthenticationFailure(): Boolean =
        when (this) {
            is ApiException -> status == 401
            else -> toDiagnostic().status == 401
        }
}
