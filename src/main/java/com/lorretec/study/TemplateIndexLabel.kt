/*
 * Draws a small bold label that numbers a card template, using the palette's onCobaltContainer
 * colour at 11sp inside fixed padding.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The label holds no state and handles no taps; the caller supplies the position each time.
 */
@Composable
internal fun TemplateIndexLabel(
    index: Int,
    palette: LorretecSemanticColors,
) {
    // Index is zero-based; display is one-based, so index 0 shows "卡片模板 #1".
    Text(
        "卡片模板 #" + (index + 1),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
        color = palette.onCobaltContainer,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
