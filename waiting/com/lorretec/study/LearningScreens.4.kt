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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Learning insights card: a heading and two rows of metric tiles.
@Composable
fun LearningInsightsCard(stats: LearningStats) {
    val palette = LorretecPalette.current
    val insights = stats.insights
    val delta = insights.thisWeekUnique - insights.lastWeekUnique
    val trendText = when {
        // Checked before the delta branches so that two empty weeks read as "not started yet"
        // rather than "same as last week". One empty week still falls through to the delta text.
        insights.lastWeekUnique == 0 && insights.thisWeekUnique == 0 -> "本周待开启"
        delta > 0 -> "较上周 +$delta 词"
        // A negative delta already carries its minus sign, so -3 prints as "较上周 -3 词".
        delta < 0 -> "较上周 $delta 词"
        else -> "与上周持平"
    }
    // Both a positive count and a non-blank date are needed; otherwise the tile shows the
    // no-record text.
    val bestDayText = if (insights.bestDayUnique > 0 && insights.bestDayDate.isNotBlank()) {
        val parts = insights.bestDayDate.split("-")
        // Expects hyphen-separated year, month and day; toIntOrNull drops leading zeros, so "05"
        // becomes 5, while non-numeric parts are kept as written.
        val shortDate = if (parts.size >= 3) {
            "${parts[1].toIntOrNull() ?: parts[1]}月${parts[2].toIntOrNull() ?: parts[2]}日"
        } else {
            // With fewer than three parts the raw date string is shown unchanged.
            insights.bestDayDate
        }
        "${insights.bestDayUnique} 词 · $shortDate"
    } else {
        "暂无纪录"
    }

    // The border uses the same 20dp rounded shape as the Surface so it follows the clipped
    // corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, palette.line, RoundedCornerShape(20.dp)),
        shape = RoundedCornerShape(20.dp),
        color = palette.surface
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "学习节奏与里程碑",
                    color = palette.ink,
                    style = HomeDesign.sectionTitle
                )
                Text(
                    "近期投入趋势与个人最佳表现",
                    color = palette.muted,
                    fontSize = 11.5.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                InsightMetricTile(
                    title = "近 30 天活跃",
                    value = "${insights.activeDays30} / 30 天",
                    subtitle = "连续打卡 ${stats.streak} 天",
                    color = palette.cobalt,
                    modifier = Modifier.weight(1f)
                )
                InsightMetricTile(
                    title = "本周已学",
                    value = "${insights.thisWeekUnique} 词",
                    subtitle = trendText,
                    color = palette.emerald,
                    modifier = Modifier.weight(1f)
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                InsightMetricTile(
                    title = "近 7 天日均",
                    value = "${insights.avgDaily7} 词/天",
                    subtitle = "近 7 天共 ${insights.weekSum7} 词",
                    color = palette.ink,
                    modifier = Modifier.weight(1f)
                )
                InsightMetricTile(
                    title = "单日最高纪录",
                    value = if (insights.bestDayUnique > 0) "${insights.bestDayUnique} 词" else "—",
                    subtitle = bestDayText,
                    color = palette.amber,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
