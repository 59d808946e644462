package com.lorretec.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.supervisorScope
import java.util.concurrent.CancellationException

// Session and account actions: signing in, saving the profile, transfer consent,
// logout, guest entry, connection cancel, closure submission, and page navigation.
class LibraryViewModel internal constructor(
    application: Application,
    private val repository: LibraryRepository,
) : AndroidViewModel(application) {

    private var generation = 0
    private var pending: Job? = null

    private val mutable = MutableStateFlow(LibraryUiState(isLoading = true, server = repository.server))

    fun authenticate(
        email: String,
        password: String,
        register: Boolean,
        ageConfirmed: Boolean,
        transferConsent: Boolean,
        withdrawClosure: Boolean,
    ) {
        run {
            val result = repository.login(
                email,
                password,
                register,
                ageConfirmed,
                transferConsent,
                withdrawClosure,
            )

            // A notice ends the attempt and leaves the rest of the state, including any account,
            // as it was.
            result.notice?.let { notice ->
                mutable.value = mutable.value.copy(notice = notice)
                return@run
            }

            // Neither a notice nor an account throws here instead of signing in with nothing.
            val account = checkNotNull(result.account) { "登录结果尚未确认，请重试" }
            // Replaces the whole state, so data from an earlier session or page is dropped.
            mutable.value = LibraryUiState(
                server = repository.server,
                preferences = repository.preferences.read(),
                account = account,
                isLoading = false,
                justSignedIn = true,
            )
            // Skipped while a password still has to be set.
            if (!account.passwordSetupRequired) {
                // supervisorScope keeps one failing sync from cancelling the others; awaitAll
                // still rethrows the first failure.
                supervisorScope {
                    awaitAll(
                        async { repository.synchronizeTransientKeys() },
                        async { repository.synchronizePreferences() },
                        async { repository.synchronizeCollections() },
                        async { repository.synchronizeGoals() },
                        async { repository.synchronizeProgress() },
                    )
                }
            }
        }
    }

    fun saveProfile(profile: PersonalProfile, onSaved: () -> Unit = {}) {
        run {
            val current = mutable.value
            val account = current.account ?: return@run
            val accountId = account.id ?: return@run
            check(!current.offline) { "请联网后保存个人资料。" }
            val savedProfile = repository.saveProfile(accountId, profile)
            // The account or server may have changed while saving; the result and onSaved apply
            // only if both still match.
            if (mutable.value.account?.id == accountId && mutable.value.server == current.server) {
                mutable.value = mutable.value.copy(
                    profile = savedProfile,
                    notice = "个人资料已保存",
                )
                onSaved()
            }
        }
    }

    fun setTransferConsent(granted: Boolean) {
        run {
            val account = mutable.value.account ?: return@run
            val saved = repository.setTransferConsent(granted)
            // The notice follows the value the repository saved, not the one requested.
            if (mutable.value.account?.id == account.id) {
                mutable.value = mutable.value.copy(
                    account = account.copy(transferConsent = saved),
                    notice = if (saved) "已同意，可同步学习进度。" else "已撤回同意，云同步已停止。",
                )
            }
        }
    }

    fun logout() {
        run {
            // A failed server logout still signs out locally; cancellation is rethrown so it is
            // not reported as offline.
            val offline = try {
                repository.logout()
                false
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                true
            }
            mutable.value = LibraryUiState(
                server = repository.server,
                preferences = repository.preferences.read(),
                notice = if (offline) {
                    "本机已退出。网络暂不可用，服务器会话将在到期后失效。"
                } else {
                    "已退出登录"
                },
                isLoading = false,
            )
        }
    }

    fun enterGuest() {
        mutable.value = mutable.value.copy(isGuest = true, selectedPane = Destination.LIBRARY)
        reload()
    }

    fun cancelConnection() {
        // Bumping generation and cancelling pending come before the reset. Stored credentials are
        // not cleared.
        generation++
        pending?.cancel()
        mutable.value = LibraryUiState(
            server = repository.server,
            preferences = repository.preferences.read(),
            notice = "连接暂未完成，本机登录凭据保留，可以重试连接",
            isLoading = false,
        )
    }

    fun closureSubmitted() {
        run {
            repository.clearClosedAccountSession()
            mutable.value = LibraryUiState(
                server = repository.server,
                preferences = repository.preferences.read(),
                notice = "已提交注销申请，账号正在注销。",
                isLoading = false,
            )
        }
    }

    fun signIn() {
        // Ignored while a transfer is running.
        if (mutable.value.transferBusy) return
        generation++
        pending?.cancel()
        mutable.value = LibraryUiState(
            server = repository.server,
            preferences = repository.preferences.read(),
            isLoading = false,
        )
    }

    fun navigate(destination: Destination) {
        if (mutable.value.transferBusy) return
        generation++
        pending?.cancel()
        // Per-page errors, the transfer record and justSignedIn are cleared on every move.
        mutable.value = mutable.value.copy(
            selectedPane = destination,
            error = null,
            showOpenError = false,
            profileError = null,
            transferRecord = null,
            justSignedIn = false,
            transferRecordError = null,
        )
        val value = mutable.value
        // Reload quietly when the page already has data to show.
        val quiet = when (destination) {
            Destination.DECKS -> value.hasHomeSnapshot
            Destination.LIBRARY -> value.books.isNotEmpty()
            // The account page is also treated as loaded once stats exist.
            Destination.ACCOUNT -> value.stats != null
            Destination.STATS,
            Destination.JOURNEY -> value.stats != null
            else -> false
        }
        reloadPage(quiet = quiet)
    }

    fun navigatePreferences(toolsOnly: Boolean) {
        mutable.value = mutable.value.copy(
            preferencesModeReadOnly = toolsOnly,
        )
        // navigate copies the state, so the flag set above carries over; while transferBusy only
        // the flag changes.
        navigate(Destination.PREFERENCES)
    }

    fun reload() = reloadPage(quiet = false)

}
