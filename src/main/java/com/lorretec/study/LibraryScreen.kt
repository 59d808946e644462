/*
 * Builds the catalogue screen: four saveable filter values and the UI state's book lists yield the
 * visible books, which are paired into rows for a LazyColumn. The detail state, handed to each
 * row, opens BookDetailSheet when set, and the filter button opens BookFilterSheet, which writes
 * back language, level and sort together. Of the detail sheet's callbacks, only the join path
 * leaves it open.
 */
package com.lorretec.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The public catalogue (Destination.LIBRARY), two books a row. initialLanguage is the language
 * chosen at onboarding and seeds the language filter; a tile opens the book's detail sheet, where
 * the book is joined, studied or browsed.
 */
@Composable
internal fun LibraryScreen(state: LibraryUiState, vm: LibraryViewModel, initialLanguage: String? = null) {
    val palette = LorretecPalette.current
    val libraryQuery = rememberSaveable { mutableStateOf("") }
    val language = rememberSaveable { mutableStateOf(initialLanguage.orEmpty()) }
    val level = rememberSaveable { mutableStateOf("") }
    val sort = rememberSaveable { mutableStateOf("catalog") }
    val filterOpen = rememberSaveable { mutableStateOf(false) }
    // Kept with remember, not rememberSaveable like the filters above, so an open detail sheet is
    // lost if the activity is recreated.
    val detail = remember { mutableStateOf<Book?>(null) }
    // Both lists are recomputed on each recomposition; visible receives the query and the three
    // filter values as they stand.
    val books = BookLibraryPolicy.withProgress(state.books, state.ownedBooks)
    val visible = BookLibraryPolicy.visible(books, libraryQuery.value, language.value, level.value, sort.value)
    // chunked(2) pairs the books into rows: 5 visible books give rows of 2, 2 and 1, so the last
    // row may hold one book.
    val rows = visible.chunked(2)

    LazyColumn(
        Modifier.fillMaxSize().widthIn(max = LorretecSpace.contentWidth),
        contentPadding = PaddingValues(horizontal = HomeDesign.gutter, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { ProductHeading("词书广场", "${books.size} 本词书 · 加入后即可开始记忆") }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    libraryQuery.value,
                    { libraryQuery.value = it },
                    Modifier.weight(1f),
                    placeholder = { Text("搜索词书") },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                )
                ProductOutlineButton({ filterOpen.value = true }, enabled = books.isNotEmpty()) {
                    // The trailing dot shows that a language or level filter is set; sort alone
                    // does not add it.
                    Text(if (language.value.isBlank() && level.value.isBlank()) "筛选" else "筛选 ·")
                }
            }
        }
        if (language.value.isNotBlank() || level.value.isNotBlank()) item {
            // Blank parts are dropped before joining: a language with no level shows just the
            // language, and both show them separated by a dot.
            Text(listOf(language.value, level.value).filter { it.isNotBlank() }.joinToString(" · "), color = palette.cobalt, style = HomeDesign.caption)
        }
        // The bar shows only while loading with no books yet; a reload with books already listed
        // shows none.
        if (state.loading && books.isEmpty()) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        state.error?.let { error -> item { ProductNotice(error, true) } }
        state.notice?.let { notice -> item { ProductNotice(notice) } }
        // Shown only when the filters hide every book; an empty catalogue shows nothing here.
        if (visible.isEmpty() && books.isNotEmpty()) item { EmptyResultItem(libraryQuery, language, level) }
        // Each row is keyed by its first book's id, so keys are unique only while book ids are; a
        // filter change that re-pairs books moves rows to new keys.
        items(
            rows.size,
            key = { index -> rows[index].first().id },
            contentType = BookRowContentType({ "books" }, rows),
        ) { index -> LibraryBookRow(rows, state, detail, index) }
    }

    // Applying sets all three filter values and closes; dismissing closes without changing any of
    // them.
    if (filterOpen.value) {
        BookFilterSheet(books, language.value, level.value, sort.value, { filterOpen.value = false }) { newLanguage, newLevel, newSort ->
            language.value = newLanguage
            level.value = newLevel
            sort.value = newSort
            filterOpen.value = false
        }
    }
    detail.value?.let { book ->
        // The user's own copy is matched through its track id, so joining turns the sheet into the
        // owned one.
        val owned = if (book.owned) book else state.ownedBooks.firstOrNull { it.trackId == book.id }
        BookDetailSheet(
            book = book,
            owned = owned,
            busy = state.loading || state.transferBusy,
            dismiss = { detail.value = null },
            onRead = {
                detail.value = null
                vm.open(owned ?: book)
            },
            onStudy = {
                if (owned != null) {
                    detail.value = null
                    vm.startStudy(owned)
                } else {
                    // join leaves detail set, so the sheet stays open and recomposes with the
                    // updated state.
                    vm.join(book)
                }
            },
        )
    }
}

/** One catalogue book: cover, title and size; a book the user already has gets the study pill. */
@Composable
internal fun LibraryBookTile(book: Book, ownedBook: Book?, onOpenDetail: () -> Unit) {
    val palette = LorretecPalette.current
    // The whole tile is one click target; ownedBook only adds the study pill below the size line.
    Surface(
        onClick = onOpenDetail,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = palette.surface,
        border = BorderStroke(1.dp, palette.line),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            HomeBookCover(book, width = 72.dp, height = 98.dp)
            Text(book.title, color = palette.ink, style = HomeDesign.bookTitle, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("${BookPresentation.language(book)} · ${book.count} 词", color = palette.muted, style = HomeDesign.caption)
            if (ownedBook != null) {
                Surface(shape = RoundedCornerShape(999.dp), color = palette.cobaltContainer) { StudyThisBookLabel(palette) }
            }
        }
    }
}
