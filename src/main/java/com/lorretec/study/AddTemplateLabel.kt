/*
 * Draws a bold label in the palette's cobalt colour for adding a template; as a RowScope extension
 * it can only be called inside a Row.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.AddTemplateLabel(
    palette: LorretecSemanticColors,
) {
    Text(
        text = "新增模板",
        color = palette.cobalt,
        fontWeight = FontWeight.Bold,
    )
}
