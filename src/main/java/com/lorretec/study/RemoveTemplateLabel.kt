/*
 * Renders the semibold, coral-colored text for the remove-template control; the row-scope receiver
 * means it can only be used inside row content such as a button.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.RemoveTemplateLabel(
    palette: LorretecSemanticColors,
) {
    Text(
        "移除模板",
        color = palette.coral,
        fontWeight = FontWeight.SemiBold
    )
}
