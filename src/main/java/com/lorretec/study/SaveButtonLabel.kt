/*
 * Shows the bold cobalt "save changes" label text for a button.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * As a RowScope extension, it can only be called inside row content, such as a Button's content
 * lambda.
 */
@Composable
internal fun RowScope.SaveButtonLabel(
    palette: LorretecSemanticColors,
) {
    Text("保存修改", color = palette.cobalt, fontWeight = FontWeight.Bold)
}
