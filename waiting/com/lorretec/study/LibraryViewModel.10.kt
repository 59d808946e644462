package com.lorretec.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LibraryRepository(application, (application as LorretecApplication).appContainer.tokenStore)
    private val mutable = MutableStateFlow(LibraryUiState())
    /**
     * Repository flows overwrite the sync, book and page fields of the local state on every
     * emission. The upstream stays active for 5 s after the last collector leaves.
     */
    private val state: StateFlow<LibraryUiState> = combine(
        mutable,
        repository.session.sync,
        repository.session.books,
        repository.session.words
    ) { ui, sync, books, page -> ui.copy(offline = sync.offline, account = sync.account, offlineCount = sync.offlineRecords, pendingChallenge = sync.challenge, books = books, page = page) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), mutable.value)

    fun openNote() = run {
        val ui = mutable.value
        // Opening the editor fails with this message rather than returning quietly.
        check(!ui.offline && ui.pending == null && ui.pendingChallenge == null && ui.offlineCount == 0) {
            "请先联网并确认待上传记录，再修改笔记"
        }
        val book = ui.selected ?: return@run
        val page = ui.page ?: return@run
        // A null item list or an out-of-range index returns without opening anything.
        val index = page.items?.getOrNull(ui.index) ?: return@run
        mutable.value = mutable.value.copy(editor = repository.note(book, index, checkNotNull(ui.account).id))
    }

    fun previewNote() = run {
        val editor = mutable.value.editor ?: return@run
        val impact = repository.schema(editor, checkNotNull(mutable.value.account).id, false)
        mutable.value = mutable.value.copy(editor = editor.copy(impact = impact))
    }

    fun saveNote() = run {
        val ui = mutable.value
        val editor = ui.editor ?: return@run
        // previewNote must run first to set impact.
        check(editor.impact != null)
        // Passes true here, false in previewNote.
        repository.schema(editor, checkNotNull(ui.account).id, true)
        mutable.value = mutable.value.copy(editor = null, status = "笔记结构已保存")
        // Reopens the book that was selected before the editor was cleared.
        ui.selected?.let(::open)
    }

    /** 按关键词筛选当前书的单词页，不改变复习安排。 */
    fun filtered(query: String) = run {
        val ui = mutable.value
        check(!ui.offline); val book = ui.selected ?: return@run
        // The query is stored even if the account check below throws.
        mutable.value = mutable.value.copy(query = query)
        val enrollment = checkNotNull(ui.account).id
        // Reset to the first card of the new list.
        mutable.value = mutable.value.copy(
            status = "筛选浏览最多100张，不改变复习安排",
            revealed = false,
            flipped = false,
            filtered = repository.filtered(book, enrollment, query),
            index = 0,
            done = false
        )
    }
}
