package com.lorretec.study

import androidx.compose.ui.graphics.Color

/** 评分档位的标识、文字与配色。 */
internal data class RatingGradeSpec(
    val id: String,
    val label: String,
    val fallbackCue: String,
    val accent: Color,
    val bg: Color,
    val ink: Color,
)
