/*
 * Draws the bold "＋ 新建牌组" (new deck) chip caption with the same caption style and 12 by 7 dp
 * padding as the book title chips.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun NewDeckLabel(
    active: Boolean,
    palette: LorretecSemanticColors,
) {
    Text(
        text = "＋ 新建牌组",
        color = if (active) palette.onCobaltContainer else palette.muted,
        style = HomeDesign.caption,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp)
    )
}
