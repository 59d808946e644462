/*
 * Draws the fixed, bold caption label for the explore pill in the palette's ink colour, with
 * padding so the label sits clear of the pill's rounded edges.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Fixed label for the explore pill, drawn as that Surface's content.
 */
@Composable
internal fun ExploreButtonText(
    palette: LorretecSemanticColors
) {
    // Text, modifier and colour are passed by position, so their order here must follow Text's
    // parameter list.
    Text(
        "探索广场 →",
        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        palette.ink,
        fontWeight = FontWeight.Bold,
        style = HomeDesign.caption
    )
}
