/*
 * Shows the challenge empty state: a heading, a muted explanation and one full-width button. The
 * button's action and label depend on whether the UI state holds a challenge book. With a book it
 * starts study of that book through the view model; without one it navigates to the library.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ChallengeEmptyContent(palette: LorretecSemanticColors, state: LibraryUiState, viewModel: LibraryViewModel) {
    Column(
        Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("这个单元暂时没有可挑战的题目", color = palette.ink, style = HomeDesign.bookTitle)
        Text(
            "当前词书暂时没有符合挑战条件的英文普通词卡，可切换其他英文词书或在首页添加词书。",
            color = palette.muted,
            style = HomeDesign.body,
        )
        // The click handler and the label both read this one value, so they always refer to the
        // same book; null means the library fallback.
        val book = state.challengeBook
        LearningButton(
            onClick = {
                if (book == null) viewModel.navigate(Destination.LIBRARY)
                else viewModel.startStudy(book)
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (book == null) "去词书广场" else "去学习《${book.title}》 →")
        }
    }
}
