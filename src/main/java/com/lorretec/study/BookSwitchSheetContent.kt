/*
 * Builds the sheet's layout: a title above a height-capped, scrollable column of cards, one per
 * owned book, each showing a progress percentage and highlighted when it is the recent book. Data
 * comes in through state and recent, and leaves only through the two MutableState holders the
 * caller passes in.
 */
package com.lorretec.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Sheet body listing the owned books. Tapping a row stores its id in pinnedBookId, then closes the
 * sheet. The ColumnScope receiver is not used.
 */
@Composable
internal fun ColumnScope.BookSwitchSheetContent(
    palette: LorretecSemanticColors,
    state: LibraryUiState,
    recent: Book?,
    pinnedBookId: MutableState<String?>,
    switchBookOpen: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "切换正在学习的词书",
            style = HomeDesign.sectionTitle,
            color = palette.ink,
        )
        // Capping the height at 360dp lets a long list scroll inside the sheet instead of
        // stretching it, since verticalScroll needs a bounded height.
        Column(
            modifier = Modifier
                .heightIn(max = 360.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            state.ownedBooks.forEach { book ->
                val selected = book.id == recent?.id
                // Truncated integer percentage. For example, 37 learned of 120 gives 3700 / 120 =
                // 30, and multiplying first matters because 37 / 120 alone is already 0. The count
                // check avoids division by zero, and coerceIn clamps the result to 0..100 when
                // learned exceeds count or is negative.
                val progress = if (book.count > 0) {
                    ((book.learned * 100) / book.count).coerceIn(0, 100)
                } else {
                    0
                }
                Surface(
                    onClick = {
                        pinnedBookId.value = book.id
                        switchBookOpen.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = if (selected) palette.cobaltContainer else palette.surfaceSubtle,
                    border = BorderStroke(1.dp, if (selected) palette.cobalt else palette.line),
                ) {
                    BookProgressItem(book, progress, palette, selected)
                }
            }
        }
    }
}
