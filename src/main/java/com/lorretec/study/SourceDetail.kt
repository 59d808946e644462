/*
 * Shows a card's source text as small muted body text with 10.dp padding, used inside the
 * expandable source panel of FlashcardBack.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun SourceDetail(card: Word, palette: LorretecSemanticColors) {
    Text(
        card.source,
        Modifier.padding(10.dp),
        color = palette.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}
