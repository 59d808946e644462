/*
 * Draws a fixed bold caption, "批量" (batch), in the text color meant for a cobalt container.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun BatchLabel(
    palette: LorretecSemanticColors,
) {
    // It takes no active flag, so its color never switches to muted, and its 11 by 8 dp padding
    // differs from the 12 by 7 dp chip labels.
    Text(
        text = "批量",
        color = palette.onCobaltContainer,
        style = HomeDesign.caption,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 11.dp, vertical = 8.dp)
    )
}
