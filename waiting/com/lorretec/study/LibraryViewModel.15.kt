package com.lorretec.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LibraryViewModel(
    application: Application,
    private val repository: LibraryRepository,
    private val mutable: MutableStateFlow<LibraryUiState>,
) : AndroidViewModel(application) {

    fun refreshStatsQuietly() {
        val state = mutable.value
        val accountId = state.account?.id ?: return
        // No statistics are fetched while the account still has to set a password.
        if (state.account?.passwordSetupRequired == true) return
        viewModelScope.launch {
            // Any failure is swallowed and the current stats stay in place, so this refresh never
            // shows an error.
            runCatching { repository.statistics(accountId) }.getOrNull()?.let { stats ->
                // Skip the update if the user switched accounts while loading
                if (mutable.value.account?.id == accountId) {
                    mutable.value = mutable.value.copy(stats = stats)
                }
            }
        }
    }

    fun createCustomCard(
        deckId: String,
        deckName: String,
        front: String,
        back: String,
        example: String,
        lang: String,
        imageData: String? = null,
    ) {
        run {
            // Both guards throw before any repository call, so no request is made when logged out
            // or offline.
            val accountId = mutable.value.account?.id
                ?: throw ApiFailure(401, "请先登录后制作卡片")
            if (mutable.value.offline) throw IllegalStateException("离线模式暂不支持制作卡片，请联网后使用")
            // The latest revision is read just before the write and sent as baseRevision.
            val revision = repository.overview(accountId).revision
            val response = repository.createCustomCard(
                accountId = accountId,
                baseRevision = revision,
                deckId = deckId,
                deckName = deckName,
                front = front,
                back = back,
                example = example,
                lang = lang,
                imageData = imageData,
            )
            mutable.value = mutable.value.copy(
                books = response.books,
                today = response.today,
                goal = response.goal,
                message = "自定义卡片已保存",
                saved = true,
            )
        }
    }

    fun updateCustomCard(
        deckId: String,
        cardId: String,
        front: String,
        back: String,
        example: String,
        lang: String,
    ) {
        run {
            val accountId = mutable.value.account?.id
                ?: throw ApiFailure(401, "请先登录")
            if (mutable.value.offline) throw IllegalStateException("离线模式暂不支持修改卡片，请联网后使用")
            val revision = repository.overview(accountId).revision
            // Updating reuses the create endpoint, identified by cardId
            val response = repository.createCustomCard(
                accountId = accountId,
                baseRevision = revision,
                deckId = deckId,
                deckName = "",
                front = front,
                back = back,
                example = example,
                lang = lang,
                imageData = null,
                cardId = cardId,
            )
            mutable.value = mutable.value.copy(
                books = response.books,
                today = response.today,
                goal = response.goal,
                message = "卡片修改已保存",
                saved = true,
            )
            val current = mutable.value.selected
            // The study session restarts only if the edited card's deck is the selected one being
            // studied.
            if (mutable.value.studying && current != null && current.id == deckId) {
                startStudy(current)
            }
        }
    }

    fun lookupDictionary(word: String, lang: String = "", onResult: (DictLookupResult) -> Unit) {
        viewModelScope.launch {
            // A null account still performs the lookup.
            val accountId = mutable.value.account?.id
            val result = try {
                repository.lookupDictionary(accountId, word, lang)
            } catch (e: ApiFailure) {
                // A 401 sets unauthorized so the caller can prompt for login; other API failures
                // keep the server message.
                if (e.status == 401) DictLookupResult(false, error = "登录状态已过期，请重新登录后再查词", unauthorized = true)
                else DictLookupResult(false, error = e.message ?: "查词服务暂不可用，请重试")
            } catch (e: Exception) {
                DictLookupResult(false, error = "网络连接失败，请检查网络后重试")
            }
            // viewModelScope runs on the main thread, so the callback can touch UI.
            onResult(result)
        }
    }
}
