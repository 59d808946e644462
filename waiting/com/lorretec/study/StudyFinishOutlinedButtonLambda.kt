package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** StudyFinishScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>. */
internal class StudyFinishOutlinedButtonLambda(private val palette: LorretecSemanticColors,) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Takes the button's RowScope so it can be passed as row content; the label uses ink
        // colour.
        Text("切换其他学习单元", color = palette.ink, style = HomeDesign.bookTitle)
    }
}
