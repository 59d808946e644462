/*
 * Renders a card's reading between slashes in a semibold monospaced body style, muted, with 12dp
 * by 4dp padding; FlashcardReadingLarge uses the same format at a larger size.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun FlashcardReading(card: Word, palette: LorretecSemanticColors) {
    // trim() drops outer whitespace so each slash sits exactly one space from the reading: a
    // reading of " abc " becomes "/ abc /".
    Text(
        text = "/ ${card.reading.trim()} /",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = palette.muted,
        style = MaterialTheme.typography.bodyMedium.copy(
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
        ),
    )
}
