/*
 * Shows one library entry as a rounded, bordered card with its title in bold, then its detail in
 * muted text, then its id in cobalt. The caller passes the whole list and a position, and the card
 * reads the entry itself.
 */
package com.lorretec.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.LibraryItemCard(
    items: List<Triple<String, String, String>>,
    palette: LorretecSemanticColors,
    index: Int,
) {
    // The index must lie within the list, or the lookup throws. The triple's first value is the
    // id, its second the title and its third the detail.
    val (id, itemTitle, detail) = items[index]
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = palette.surface,
        border = BorderStroke(1.dp, palette.line),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(itemTitle, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(detail, color = palette.muted, style = MaterialTheme.typography.bodyMedium)
            // The id is shown last and in the smallest style, though it comes first in the triple.
            Text(id, color = palette.cobalt, style = MaterialTheme.typography.labelMedium)
        }
    }
}
