package com.lorretec.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class BookListItemContent(
    private val items: List<Book>,
    private val enabled: Boolean,
    private val state: LibraryUiState,
    private val viewModel: LibraryViewModel,
    private val archiveTarget: MutableState<Book?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // The index must be within items.
        val book = items[index]
        // Each callback uses this row's book id. Archive only stores the book in archiveTarget and
        // calls nothing on the view model.
        HomeBookRow(
            book = book,
            enabled = enabled,
            offline = state.offline,
            onOpen = { viewModel.selectBook(book.id) },
            onStartSession = { viewModel.startReview(book.id) },
            onStartWrite = { viewModel.startWriteReview(book.id) },
            onArchive = { archiveTarget.value = book },
        )
    }
}
