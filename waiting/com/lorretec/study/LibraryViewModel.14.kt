package com.lorretec.study

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow

class LibraryViewModel(
    application: Application,
    private val repository: LibraryRepository
) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(LibraryUiState())
    private var catalogueLoadedAt = 0L

    private suspend fun loadCatalogue(force: Boolean = false) {
        val current = mutable.value
        val now = SystemClock.elapsedRealtime()
        // A catalogue fetched within the last minute is reused unless a reload is forced.
        if (!force && current.books.isNotEmpty() && now - catalogueLoadedAt < 60_000L) {
            return
        }
        // With nothing shown yet, a non-empty cached list is displayed at once, then replaced by
        // the fetched one.
        if (current.books.isEmpty()) {
            repository.cachedBooks()?.takeIf { it.isNotEmpty() }?.let { books ->
                mutable.value = mutable.value.copy(
                    books = books,
                    guestReading = if (current.guest) repository.guestReading(books) else emptyList(),
                    catalogueLoading = false
                )
            }
        }
        val books = repository.books()
        catalogueLoadedAt = SystemClock.elapsedRealtime()
        // State is replaced only when the fetched list differs, so unchanged data does not emit
        // again.
        if (books != mutable.value.books) {
            mutable.value = mutable.value.copy(
                books = books,
                guestReading = if (current.guest) repository.guestReading(books) else emptyList()
            )
        }
    }

    private suspend fun loadOwned(uid: String) {
        applyOverview(repository.overview(uid))
    }

    private fun applyOverview(overview: DeckOverview) {
        val current = mutable.value
        mutable.value = current.copy(
            ready = true,
            owned = overview.books,
            profile = overview.profile ?: mutable.value.profile,
            stats = overview.today,
            goal = overview.goal,
            resumeBook = mutable.value.account?.let { repository.resumeBook(it.id) }
        )
    }

    fun join(book: Book) {
        run {
            // Joining needs a signed-in account; otherwise ApiFailure 401 is thrown.
            val uid = mutable.value.account?.id ?: throw ApiFailure(401, "请先登录后加入词书")
            applyOverview(repository.join(book, uid))
            mutable.value = mutable.value.copy(notice = "已加入我的卡片，可以开始学习")
        }
    }

    fun setServer(value: String) {
        if (mutable.value.transferBusy) return
        try {
            repository.setServer(value)
            val normal = repository.server
            val preferences = repository.preferences.read()
            // A new server discards all state except the server and the stored preferences.
            mutable.value = LibraryUiState(server = normal, preferences = preferences)
            reconnect()
        } catch (error: Exception) {
            mutable.value = mutable.value.copy(setupError = error.message ?: "地址不正确")
        }
    }

    fun open(book: Book) {
        if (mutable.value.transferBusy) return
        // Offline, a book goes straight to study instead of page browsing.
        if (mutable.value.offline) {
            startStudy(book)
            return
        }
        val position = repository.position(book, mutable.value.account?.id)
        mutable.value = mutable.value.copy(
            error = null,
            selected = book,
            filtering = false,
            filterQuery = null,
            renderReady = false,
            renderFailed = false,
            page = null,
            index = 0,
            revealed = false
        )
        // Positions count items across pages of 20, and pages are 1-based: position 45 opens page
        // 3 at index 5.
        loadPage(position / 20 + 1, position % 20)
    }

    fun loadPage(number: Int, index: Int = 0) {
        run {
            val book = mutable.value.selected ?: return@run
            val page = repository.page(book, number, mutable.value.account?.id)
            mutable.value = mutable.value.copy(
                page = page,
                index = index.coerceIn(0, (page.items.size - 1).coerceAtLeast(0)),
                revealed = false,
                renderReady = false,
                renderFailed = false
            )
        }
    }

    fun retry() {
        val current = mutable.value
        // Checks run in this order: a pending answer first, then the study session, filter,
        // connection, catalogue and finally the open page.
        if (current.pending != null && current.studying) {
            retryPending()
            return
        }
        if (current.studying) {
            refreshStudy()
            return
        }
        if (current.filterQuery != null && current.selected != null) {
            filtered(current.filterQuery)
            return
        }
        if (current.restoring || (current.account == null && !current.guest)) {
            reconnect()
            return
        }
        if (current.selected == null) {
            reload()
            return
        }
        val page = current.page?.page
            ?: repository.position(current.selected, current.account?.id) / 20 + 1
        loadPage(page, current.index)
    }

    fun reveal() {
        val current = mutable.value
        val currentCard = if (current.studying) {
            current.session?.items?.firstOrNull()
        } else {
            current.page?.items?.getOrNull(current.index)
        } ?: return
        // A rich card cannot be revealed until it has finished rendering.
        if (currentCard.rich && !current.renderReady) return
        val book = current.selected
        // A guest answer counts once per card, before the first reveal, and only for books the
        // guest does not own.
        val guest = if (current.guest && book != null && !book.owned && !current.revealed) {
            repository.recordGuestAnswer(book, currentCard)
            repository.guestReading(current.books)
        } else {
            current.guestReading
        }
        mutable.value = current.copy(
            renderReady = false,
            renderFailed = false,
            revealed = true,
            guestReading = guest
        )
    }

    fun skipUnreadable() {
        val current = mutable.value
        if (CardRenderPolicy.maySkip(current.studying, current.loading, current.renderFailed)) {
            next()
        }
    }

    fun next() {
        val current = mutable.value
        val book = current.page ?: return
        val selected = current.selected ?: return
        if (current.loading) return
        if (current.index + 1 < book.items.size) {
            mutable.value = current.copy(index = current.index + 1, revealed = false, renderReady = false, renderFailed = false)
            // A filtered page does not follow the book's page numbering, so its position is not
            // saved.
            if (current.filterQuery == null) {
                // Saves the position of the item being moved to: on page 3, moving from index 5 to
                // 6 stores 46.
                repository.savePosition(selected, current.account?.id, (book.page - 1) * 20 + current.index + 1)
            }
            return
        }
        if (book.page >= book.pages) return
        run {
            val nextBook = repository.page(selected, book.page + 1, current.account?.id)
            mutable.value = mutable.value.copy(page = nextBook, index = 0, revealed = false, renderReady = false, renderFailed = false)
            if (current.filterQuery == null) {
                // The first item of the next page: moving onto page 4 stores 60.
                repository.savePosition(selected, current.account?.id, (nextBook.page - 1) * 20)
            }
        }
    }

    fun clearNotice() {
        if (mutable.value.notice != null) {
            mutable.value = mutable.value.copy(notice = null)
        }
    }

}
