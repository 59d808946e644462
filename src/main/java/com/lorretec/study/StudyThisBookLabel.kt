/*
 * Draws a bold caption-styled label with small padding, coloured with the palette's
 * on-cobalt-container colour.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun StudyThisBookLabel(palette: LorretecSemanticColors) {
    Text(
        "去背这本 →",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = palette.onCobaltContainer,
        fontWeight = FontWeight.Bold,
        style = HomeDesign.caption
    )
}
