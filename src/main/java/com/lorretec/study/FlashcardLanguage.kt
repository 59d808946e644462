/*
 * Shows a card's language as a small, bold, muted label, with the text produced by
 * SpeechAudioPolicy.label for the card's lang value.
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
internal fun FlashcardLanguage(card: Word, palette: LorretecSemanticColors) {
    // Only the label text depends on the card; the size, weight, colour and 9dp by 3dp padding are
    // fixed.
    Text(
        text = SpeechAudioPolicy.label(card.lang),
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
        color = palette.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
