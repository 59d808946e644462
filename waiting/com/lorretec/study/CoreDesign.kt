package com.lorretec.study

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Only title is defined here; every other token comes from HomeDesign.
 */
internal object CoreDesign {
    val gutter = HomeDesign.gutter
    val title = TextStyle(
        fontSize = 24.sp,
        lineHeight = 34.sp,
        fontWeight = FontWeight.ExtraBold
    )
    val section = HomeDesign.sectionTitle
    val body = HomeDesign.body
    val caption = HomeDesign.caption
}
