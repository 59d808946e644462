/*
 * Chooses the reveal button's label from the loading and rendering state of the library and the
 * current card.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun RowScope.RevealLabel(state: LibraryUiState, previewingNext: Boolean, card: Word) {
    // The branches are checked in order, so loading wins unless the next card is being previewed,
    // and for a rich card a render failure outranks not-ready; for example, a rich card with
    // renderFailed and renderReady both false shows the retry text.
    val text = when { state.loading && !previewingNext -> "正在准备…"
        card.rich && state.renderFailed -> "卡面未就绪，请重试"
        card.rich && !state.renderReady -> "卡面准备中…"
        else -> "显示答案"
    }
    Text(
        text = text,
        fontWeight = FontWeight.Bold,
        style = HomeDesign.bookTitle,
    )
}
