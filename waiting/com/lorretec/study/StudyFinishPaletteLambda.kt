package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** StudyFinishScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>. */
internal class StudyFinishPaletteLambda(private val palette: LorretecSemanticColors,) {
    @Composable
    operator fun invoke() {
        // Bold caption with its own padding; the colour is the palette's onEmeraldContainer role,
        // so it follows the theme.
        Text(
            "本轮队列已完成",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = palette.onEmeraldContainer,
            fontWeight = FontWeight.Bold,
            style = HomeDesign.caption,
        )
    }
}
