/*
 * Wraps a library state and palette in an object that is itself a @Composable () -> Unit, so it
 * can be passed wherever composable content is expected, and draws the goal-count label.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class GoalLabelContent(
    private val state: LibraryUiState,
    private val palette: LorretecSemanticColors
) : @Composable () -> Unit {
    /**
     * Reads state.goal each time the label is drawn, so a goal of 20 shows 目标 20 张 · 调整.
     */
    @Composable
    override fun invoke() = Text(
        "目标 ${state.goal} 张 · 调整",
        Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        palette.cobalt,
        fontWeight = FontWeight.Bold,
        style = HomeDesign.caption
    )
}
