/*
 * Renders one lazy-list row by passing the book at index to HomeBookRow and routing each row
 * action either to the view model or into archiveTarget.
 */
package com.lorretec.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.BookListItemContent(
    items: List<Book>,
    enabled: Boolean,
    state: LibraryUiState,
    viewModel: LibraryViewModel,
    archiveTarget: MutableState<Book?>,
    index: Int,
) {
    val book = items[index]
    HomeBookRow(
        book = book,
        enabled = enabled,
        offline = state.offline,
        onOpen = { viewModel.selectBook(book.id) },
        onStartSession = { viewModel.startReview(book.id) },
        onStartWrite = { viewModel.startWriteReview(book.id) },
        onArchive = { archiveTarget.value = book },
        onPostpone = { viewModel.postponeDeck(book, 1) },
    )
}
