/*
 * Labels the generate button from state.loading, showing a submitting message while it is true.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.LearningButtonText(state: LibraryUiState, capped: List<Triple<String, String, String>>) {
    Text(
        text = if (state.loading) "正在提交…" else "一键生成 ${capped.size} 张卡片",
        fontWeight = FontWeight.Bold,
        style = HomeDesign.bookTitle
    )
}
