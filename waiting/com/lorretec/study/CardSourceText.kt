package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows the card's source as muted small text inside 10dp padding, usable wherever a composable
 * content slot is expected.
 */
private class CardSourceText(
    private val card: Word,
    private val palette: LorretecSemanticColors,
) : Function2<Composer, Int, Unit> {

    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        Text(
            card.source,
            Modifier.padding(10.dp),
            color = palette.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
