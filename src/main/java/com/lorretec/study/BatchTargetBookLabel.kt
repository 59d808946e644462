/*
 * Renders one book's title as a single-line bold caption, colored by whether that book is the
 * active batch target.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun BatchTargetBookLabel(
    book: Book,
    active: Boolean,
    palette: LorretecSemanticColors,
) {
    Text(
        text = book.title.take(10),
        color = if (active) palette.onCobaltContainer else palette.muted,
        style = HomeDesign.caption,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp)
    )
}
