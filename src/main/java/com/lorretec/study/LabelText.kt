package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LabelText(
    active: Boolean,
    palette: LorretecSemanticColors,
    label: String,
) {
    val foreground = if (active) palette.onCobaltContainer else palette.muted
    // Unlike the book chips, this label is never shortened or held to one line, and its
    // padding is smaller: 10×5 dp instead of 12×7 dp.
    Text(
        text = label,
        color = foreground,
        style = HomeDesign.caption,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
    )
}
