package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** StudyFinishScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>. */
internal class StudyFinishTextButtonLambda(private val palette: LorretecSemanticColors,) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Muted colour and SemiBold weight set this label apart from the outlined button's ink
        // label.
        Text(
            "返回首页仪表盘",
            color = palette.muted,
            fontWeight = FontWeight.SemiBold,
            style = HomeDesign.body,
        )
    }
}
