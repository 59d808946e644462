/*
 * Draws one row of book tiles in a lazy list, taking the row at index from items. Each book gets
 * an equal-weight tile paired with the user's owned copy when one is found. A tapped tile opens
 * details through an action that writes into detailState. A lone book is padded with an empty slot
 * of the same weight.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.LibraryBookRow(
    items: List<List<Book>>,
    state: LibraryUiState,
    detailState: MutableState<Book?>,
    index: Int,
) {
    // Throws if index is outside items, so the caller must pass a valid row index.
    val rowBooks = items[index]
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        rowBooks.forEach { displayBook ->
            // A catalogue entry is matched to the user's copy through its track id
            val owned = if (displayBook.owned) displayBook else state.ownedBooks.firstOrNull { it.trackId == displayBook.id }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                LibraryBookTile(
                    book = displayBook,
                    ownedBook = owned,
                    onOpenDetail = remember(displayBook) { OpenBookDetailAction(displayBook, detailState) },
                )
            }
        }
        // Keeps a single book at the same width as in a full row
        if (rowBooks.size == 1) Spacer(modifier = Modifier.weight(1f))
    }
}
