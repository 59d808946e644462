/*
 * Renders a book title as a one-line bold chip caption, matching the batch-target label except for
 * a shorter cut.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun BookTitleChipLabel(
    book: Book,
    active: Boolean,
    palette: LorretecSemanticColors,
) {
    Text(
        text = book.title.take(8),
        color = if (active) palette.onCobaltContainer else palette.muted,
        style = HomeDesign.caption,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp)
    )
}
