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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CodexActivityCard(stats: LearningStats, summaryLabel: String? = null, onJumpToGrammar: (() -> Unit)? = null) {
    val palette = LorretecPalette.current

    // Only the date choice uses rememberSaveable, so it survives rotation and process recreation.
    // The two grammar selections use plain remember and reset to null when that happens.
    var selectedDate by rememberSaveable { mutableStateOf("daily") }
    var selectedGrammarA by remember { mutableStateOf<String?>(null) }
    var selectedGrammarB by remember { mutableStateOf<String?>(null) }

    // 把 "yyyy-MM-dd" 文本格式化为中文友好的"M月d日"形式,
    // 例如 "2026-07-15" -> "7月15日"。
    fun zhDate(s: String): String {
        val parts = s.split("-")
        // Input with fewer than three dash-separated parts is returned unchanged. Parts after the
        // third are ignored.
        if (parts.size < 3) return s
        // toIntOrNull drops leading zeros, so "07" becomes 7. A part that is not numeric is shown
        // as raw text.
        return "${parts[1].toIntOrNull() ?: parts[1]}月${parts[2].toIntOrNull() ?: parts[2]}日"
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, palette.line, RoundedCornerShape(20.dp)),
        shape = RoundedCornerShape(20.dp),
        color = palette.surface
    ) {
        // The state stays here and the content only receives values and setters, so all changes
        // flow back through these vars.
        CodexActivityCardContent(palette, stats, summaryLabel, onJumpToGrammar, selectedDate, { selectedDate = it }, selectedGrammarA, { selectedGrammarA = it }, selectedGrammarB, { selectedGrammarB = it })
    }
}

@Composable
fun StatsKpiGrid(stats: LearningStats) {
    val palette = LorretecPalette.current
    val items = listOf(
        Triple("累计已学词", stats.learned.toString(), palette.cobalt),
        Triple("深层成熟词", stats.mature.toString(), palette.emerald),
        Triple("累计复习次数", stats.attempts.toString(), palette.ink),
        Triple("综合记住率", "${stats.retention}%", palette.amber)
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // chunked(2) makes rows of two cards. With an odd count, the last row holds one card,
        // which weight(1f) stretches to the full width.
        items.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { (label, value, accent) ->
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .border(1.dp, palette.line, RoundedCornerShape(18.dp)),
                        shape = RoundedCornerShape(18.dp),
                        color = palette.surface
                    ) {
                        Column(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(label, color = palette.muted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                            Text(value, color = accent, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
            }
        }
    }
}
