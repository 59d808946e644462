/*
 * Builds a small bold status label from the studying and revealed flags.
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
internal fun FlashcardStudyHint(studying: Boolean, revealed: Boolean, palette: LorretecSemanticColors) {
    // The studying check comes first, so revealed is read only while studying: hidden asks to
    // recall before flipping, revealed asks to check meaning and context.
    val text =
        when {
            !studying -> ""
            !revealed -> "先回想，再翻面"
            else -> "核对释义与语境"
        }
    // The label uses the cobalt-container text colour only while studying, and the muted colour
    // otherwise.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (studying) palette.onCobaltContainer else palette.muted,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.Bold,
    )
}
