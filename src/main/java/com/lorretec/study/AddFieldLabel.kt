/*
 * Renders the bold, cobalt-colored text that labels the add-field button; the row-scope receiver
 * limits it to row content such as a button.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.AddFieldLabel(
    palette: LorretecSemanticColors,
) {
    Text(
        "新增字段",
        color = palette.cobalt,
        fontWeight = FontWeight.Bold
    )
}
