package com.lorretec.study

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LibraryRepository(application)
    private val mutable = MutableStateFlow(
        LibraryUiState(
            loading = false,
            status = "登录后保存学习记录。题库可在服务器管理员启用后公开。",
            siteSettingsDraft = LIBRARY_SITE_SETTING_KEYS.associateWith { true },
            adminDisclaimers = DISCLAIMER_IDS.associateWith { defaultDisclaimerContent(it) },
            preferences = repository.preferences.read(),
            themeConfig = repository.themeConfig.read(),
            repositoryServer = repository.server,
        )
    )
    val state: StateFlow<LibraryUiState> = mutable
    private var pending: Job? = null

    fun sendCode(
        email: String,
        answer: String,
        ageConfirmed: Boolean,
        transferConsent: Boolean,
        resetPassword: Boolean,
    ) = run {
        // A captcha must have been fetched first. Each send consumes it, whether the send succeeds
        // or fails.
        val captcha = mutable.value.captcha ?: throw IllegalStateException("请先获取图形验证码")
        try {
            val delay = repository.sendCode(email, captcha, answer, ageConfirmed, transferConsent, resetPassword)
            mutable.value = mutable.value.copy(
                status = if (resetPassword) "如果该邮箱已注册，请查收验证码。"
                else "验证码已发送，请查看邮箱并在这里填写",
                captcha = null,
                resendReadyAt = SystemClock.elapsedRealtime() + delay * 1000,
            )
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown untouched, so the captcha survives a cancelled
            // send.
            if (e is CancellationException) throw e
            // The captcha is dropped after a failed send as well
            mutable.value = mutable.value.copy(captcha = null)
            throw e
        }
    }

    fun verifyCode(
        email: String,
        code: String,
        ageConfirmed: Boolean,
        transferConsent: Boolean,
        withdrawClosure: Boolean = false,
        resetPassword: Boolean = false,
    ) = run {
        val account = repository.verifyCode(email, code, ageConfirmed, transferConsent, withdrawClosure, resetPassword)
        val languagePreferences = languageOnboardingPreferences(getApplication())
        val flowKey = languageOnboardingKey(repository.server, account.id)
        // A password reset always marks onboarding done. Otherwise "pending" is written only for a
        // new password setup, and an existing entry is never overwritten.
        if (resetPassword) languagePreferences.edit().putString(flowKey, "done").apply()
        else if (!withdrawClosure && account.passwordSetupRequired && !languagePreferences.contains(flowKey)) {
            languagePreferences.edit().putString(flowKey, "pending").apply()
        }
        // The state is rebuilt rather than copied, so fields from the previous session fall back
        // to their defaults.
        mutable.value = LibraryUiState(
            loading = false,
            status = if (account.passwordSetupRequired) "邮箱已验证，请设置密码" else "登录成功",
            account = account,
            public = true,
            preferences = repository.preferences.read(),
            repositoryServer = repository.server,
        )
        // Attempts and owned items are not loaded until the password is set; setPassword then
        // calls loadOwned.
        if (account.passwordSetupRequired) return@run
        mutable.value = mutable.value.copy(
            offlineAttempts = repository.offline.count(repository.server, account.id),
            activeAttempt = repository.pending(account.id),
            publicAttemptChallenge = repository.pendingChallenge(account.id),
            importJob = repository.pendingImport(account.id),
        )
        loadOwned(account.id)
    }

    fun setPassword(password: String, confirmation: String) = run {
        val account = repository.setPassword(password, confirmation)
        mutable.value = mutable.value.copy(
            account = account,
            destination = Destination.ACCOUNT,
            status = "密码已设置",
        )
        loadOwned(account.id)
    }

    fun setGoal(goal: Int) = run {
        val account = mutable.value.account ?: throw com.lorretec.study.ApiFailure(401, "请先登录")
        repository.setGoal(account.id, goal)
        mutable.value = mutable.value.copy(goal = goal, status = "目标已保存，达标后仍可继续学习")
    }

}
