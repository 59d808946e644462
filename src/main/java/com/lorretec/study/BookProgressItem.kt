/*
 * Renders one book's study progress as a padded column: a title row with an optional highlight
 * label, a caption with counts and percentage, then a thin animated bar. The caller supplies pct
 * already computed; this code only formats it and scales it for the bar.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BookProgressItem(
    book: Book,
    pct: Int,
    palette: LorretecSemanticColors,
    active: Boolean
) {
    Column(
        Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                book.title,
                Modifier.weight(1f),
                color = palette.ink,
                fontWeight = FontWeight.Bold,
                style = HomeDesign.bookTitle
            )
            // The cobalt label appears only for the active book; otherwise the title, weighted 1f,
            // has the row to itself.
            if (active) {
                Text(
                    "\u5f53\u524d",
                    color = palette.cobalt,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // With learned 30, count 120 and pct 25, the caption shows "30 / 120" and "(25%)".
        Text(
            "\u5df2\u5b66 ${book.learned} / ${book.count} \u8bcd ($pct%)",
            color = palette.muted,
            style = HomeDesign.caption
        )
        // Dividing by the float 100f turns pct 25 into 0.25; integer division by 100 would give 0.
        LorretecAnimatedProgress(pct / 100f, height = 4.dp, color = palette.cobalt)
    }
}
