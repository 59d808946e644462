/*
 * Draws the remove-field button label in the palette's coral color and semibold weight. The
 * RowScope receiver limits its use to row content such as a TextButton.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
@Suppress("FunctionName")
fun RowScope.RemoveFieldLabel(palette: LorretecSemanticColors) {
    Text(
        text = "移除字段",
        color = palette.coral,
        fontWeight = FontWeight.SemiBold
    )
}
