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
import androidx.compose.ui.unit.sp

// Card with the learned-word total and the three mastery stages, each with its count and progress bar.
@Composable
fun MasteryDistributionCard(stats: LearningStats) {
    val c = LorretecPalette.current
    val m = stats.mastery
    // Each triple is label, count and bar colour; list order is the on-screen order of the stages.
    val rows = listOf(
        Triple("初识萌芽 · 短期回想中", m.learning, c.amber),
        Triple("温习巩固 · 稳定复习期", m.reviewing, c.cobalt),
        Triple("深层扎根 · 间隔或稳定度 ≥ 7 天", m.mature, c.emerald),
    )
    // Never below the learned count, and never zero so the shares can be divided safely.
    val denom = (m.learning + m.reviewing + m.mature).coerceAtLeast(stats.learned).coerceAtLeast(1)
    Surface(
        modifier = Modifier.fillMaxWidth().border(1.dp, c.line, RoundedCornerShape(20.dp)),
        shape = RoundedCornerShape(20.dp),
        color = c.surface,
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("记忆掌握度分布", style = HomeDesign.sectionTitle, color = c.ink)
                    Text("按 FSRS 记忆稳定度实时归类", color = c.muted, fontSize = 11.5.sp)
                }
                Text("共 ${stats.learned} 词", color = c.cobalt, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // Without stage data, the card shows only the learned and mature totals in text and
            // draws no bars.
            if (!m.available) {
                Text(
                    "已学 ${stats.learned} 词（含深层成熟 ${stats.mature} 词），升级服务端后可查看完整三阶段分布。",
                    color = c.muted,
                    style = HomeDesign.caption,
                )
            } else {
                rows.forEach { (label, count, color) ->
                    val pct = if (stats.learned > 0) (count * 100 / denom) else 0
                    // The bar fraction uses the same denominator as the percentage, clamped to
                    // 0..1 so a count above the denominator still draws a full bar.
                    val fraction = if (stats.learned > 0) (count.toFloat() / denom.toFloat()).coerceIn(0f, 1f) else 0f
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(label, color = c.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                            Text(
                                "$count 词 ($pct%)",
                                color = color,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        LorretecAnimatedProgress(
                        value = fraction,
                        barHeight = 7.dp,
                        barColor = color,
                    )
                    }
                }
            }
        }
    }
}
