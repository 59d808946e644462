package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Label of the button that deletes the current account's offline downloads. */
internal fun preferenceScreenDeleteOfflineText(
    palette: LorretecSemanticColors,
): @Composable RowScope.() -> Unit = {
    Text("删除当前账号的离线下载", color = palette.coral, fontWeight = FontWeight.SemiBold)
}
