package com.lorretec.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LibraryRepository(
        LibraryClient(application),
        LibraryCache(application),
        LibraryDraftVault(application),
        LibraryLocalStudyStore(application),
    )
    private val mutable = MutableStateFlow(LibraryUiState())
    private var reviewDrainJob: Job? = null

    fun batchCreateCustomCards(
        deckId: String,
        deckName: String,
        lang: String,
        items: List<Triple<String, String, String>>,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        viewModelScope.launch {
            val accountId = mutable.value.account?.id
            if (accountId == null) {
                onError("请先登录后批量制卡")
                return@launch
            }
            if (mutable.value.offline) {
                onError("离线模式暂不支持批量制卡，请联网后使用")
                return@launch
            }
            mutable.value = mutable.value.copy(batchCreating = true, batchError = null)
            try {
                val overview = repository.overview(accountId)
                // The revision is read just before the batch call so the create is issued against
                // the latest overview rather than a cached one.
                val (next, created) = repository.batchCreateCards(accountId, overview.revision,
                    deckId, deckName, lang, items)
                mutable.value = mutable.value.copy(
                    signedIn = true,
                    batchCreating = false,
                    book = "已批量生成 $created 张卡片",
                    books = next.books,
                    today = next.today,
                    goal = next.goal,
                )
                onSuccess()
            } catch (error: Exception) {
                // batchCreating is cleared on both the success and failure paths, so the UI never
                // stays stuck in the creating state.
                mutable.value = mutable.value.copy(batchCreating = false)
                onError(error.message ?: "批量制卡失败，请检查网络后重试")
            }
        }
    }

    fun postponeDeck(book: Book, days: Int) {
        run {
            val accountId = mutable.value.account?.id ?: throw ApiFailure(401, "请先登录")
            if (mutable.value.offline) throw IllegalStateException("离线模式暂不支持顺延，请联网后使用")
            // 以最新版本号发起顺延，成功后重新拉取书库概览。
            val overview = repository.overview(accountId)
            val changed = repository.postponeDeck(accountId, overview.revision, book.id, days)
            // postponeDeck returns only the changed count, so a second overview fetch supplies the
            // refreshed books, today and goal.
            val next = repository.overview(accountId)
            mutable.value = mutable.value.copy(
                books = next.books, today = next.today, goal = next.goal, signedIn = true,
                book = if (changed > 0)
                    "已将「${book.title}」的 $changed 张到期卡片顺延 $days 天"
                else "「${book.title}」当前没有已到期的积压卡片",
            )
            // 若正在学习被顺延的牌组，重新开始学习以刷新当前队列。
            if (mutable.value.studying && mutable.value.selected?.id == book.id) startStudy(book)
        }
    }

    fun archiveDeck(book: Book) {
        run {
            // 先等待进行中的复习补传结束。
            reviewDrainJob?.join()
            // The drain join runs before the login and offline checks, so even a rejected archive
            // waits for it.
            val accountId = mutable.value.account?.id ?: throw ApiFailure(401, "请先登录")
            if (mutable.value.offline) throw IllegalStateException("离线模式暂不支持移出词书，请联网后使用")
            // 以最新版本号发起移出。
            val current = repository.overview(accountId)
            // archiveDeck returns the next overview directly, so no second fetch is needed here.
            val next = repository.archiveDeck(accountId, current.revision, book.id)
            mutable.value = mutable.value.copy(
                books = next.books, today = next.today, goal = next.goal, signedIn = true,
                book = "已移出「${book.title}」",
            )
        }
    }

}
