/*
 * Draws one entry of a paged word list: a numbered headword with a toggle label, an optional
 * pronunciation line and, when expanded, the meaning and example under a divider. The expanded
 * flag is only read here, so toggling it is left to the caller.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun WordCardContent(
    item: Word,
    palette: LorretecSemanticColors,
    page: WordPage,
    idx: Int,
    expanded: MutableState<Boolean>,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Numbering runs across pages of 20 starting at 1: page 3, idx 4 gives (3 - 1) * 20 +
            // 4 + 1 = 45.
            Text(
                "${(page.page - 1) * 20 + idx + 1}. ${item.front}",
                color = palette.ink,
                style = HomeDesign.bookTitle,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Shows 收起 (collapse) while expanded and 释义 (meaning) otherwise.
            Text(
                if (expanded.value) "收起" else "释义",
                color = palette.cobalt,
                style = HomeDesign.caption,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (item.reading.isNotBlank()) {
            // trim('/') drops slashes already at either end, so a stored /kæt/ shows as / kæt /
            // rather than with doubled slashes.
            Text("/ ${item.reading.trim('/')} /", color = palette.muted, style = HomeDesign.caption)
        }
        if (expanded.value) {
            HorizontalDivider(color = palette.line)
            Text(item.back, color = palette.ink, style = HomeDesign.body)
            if (item.example.isNotBlank()) {
                Text(item.example, color = palette.muted, style = HomeDesign.caption)
            }
        }
    }
}
