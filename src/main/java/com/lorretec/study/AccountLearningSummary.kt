package com.lorretec.study

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Today's count against the goal, the streak and what is due, with a link to the journey. */
@Composable
internal fun AccountLearningSummary(state: LibraryUiState, openJourneyClick: () -> Unit) {
    val palette = LorretecPalette.current
    val stats = state.stats ?: return
    Surface(
        modifier = Modifier.fillMaxWidth().border(1.dp, palette.line, RoundedCornerShape(20.dp)),
        shape = RoundedCornerShape(20.dp),
        color = palette.surface,
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("今日学习", color = palette.ink, style = HomeDesign.sectionTitle)
                    Text("${stats.today} / ${state.goal} 张 · 连续 ${stats.streak} 天", color = palette.muted, style = HomeDesign.caption)
                }
                Surface(onClick = openJourneyClick, shape = RoundedCornerShape(999.dp), color = palette.cobaltContainer) {
                    // Text color comes from the palette.
                    Text(
                        text = "\u8be6\u7ec6\u8bb0\u5f55 \u2192",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = palette.onCobaltContainer,
                        fontWeight = FontWeight.Bold,
                        style = HomeDesign.caption,
                    )
                }
            }
            LorretecAnimatedProgress(progress = stats.today.toFloat() / state.goal.coerceAtLeast(1), color = palette.cobalt)
            Text("待复习 ${stats.due} 张 · 当前范围 ${stats.scopeLearned} / ${stats.scopeTotal}", color = palette.muted, style = HomeDesign.caption)
        }
    }
}
