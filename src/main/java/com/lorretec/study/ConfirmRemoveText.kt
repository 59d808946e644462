/*
 * Shows a bold "确认移出" (confirm removal) label in coral, callable only inside a RowScope such as a
 * Row or a button's content.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.ConfirmRemoveText(
    palette: LorretecSemanticColors,
) {
    Text(
        text = "确认移出",
        color = palette.coral,
        fontWeight = FontWeight.Bold
    )
}
