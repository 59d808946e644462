/*
 * Draws one fixed extra-bold text line at 10.5sp in the palette's ink colour, padded 6dp across
 * and 2dp down.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun FlashcardEmpty(palette: LorretecSemanticColors) {
    // The only input is the palette, so only the colour can change between calls.
    Text(
        text = "",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = palette.ink,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}
