/*
 * Shows the guide's title, "ready to start memorizing the first group", bold in caption style.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The title pill of the no-book study guide.
 */
@Composable
internal fun NoBookStudyGuideTitle(palette: LorretecSemanticColors) {
    // The 12dp horizontal and 5dp vertical padding gives the text its inner spacing, coloured for
    // a cobalt container background.
    Text("准备开始第一组记忆", Modifier.padding(horizontal = 12.dp, vertical = 5.dp), palette.onCobaltContainer, fontWeight = FontWeight.Bold, style = HomeDesign.caption)
}
