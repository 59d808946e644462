/*
 * Draws a parsed meaning's part-of-speech tag as padded bold monospace text in the
 * onCobaltContainer colour, with no background of its own.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun PartOfSpeechBadge(parsed: ParsedMeaning, palette: LorretecSemanticColors) {
    // An empty pos, which parsePosAndMeaning gives when no tag matches, still takes up the
    // padding.
    Text(
        text = parsed.pos,
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
        color = palette.onCobaltContainer,
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = FontFamily.Monospace,
    )
}
