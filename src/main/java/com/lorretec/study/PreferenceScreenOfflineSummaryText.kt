package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Summary of downloaded books and entries still waiting to be uploaded. */
internal fun preferenceScreenOfflineSummaryText(
    state: LibraryUiState,
    palette: LorretecSemanticColors,
): @Composable () -> Unit = {
    Text(
        text = "已下载 ${state.offlineBooks.size} 本 · 待上传 ${state.offlineCount} 条",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = palette.onEmeraldContainer,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
