package com.lorretec.study

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Deck progress list card: a surface holding a summary header and one
// animated progress row per deck.
@Composable
fun DeckProgressListCard(stats: LearningStats) {
    val palette = LorretecPalette.current
    Surface(
        modifier = Modifier.fillMaxWidth()
            .border(1.dp, palette.line, RoundedCornerShape(20.dp)),
        shape = RoundedCornerShape(20.dp),
        color = palette.surface,
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Taking the larger value keeps the total from ever falling below the number
                    // of rows listed. With 12 decks in the insights and 5 progress rows, the
                    // header reads "已学习 n / 12" plus the "展示前 5 本" suffix.
                    val totalLocalDecks = maxOf(stats.insights.totalDecks, stats.deckProgress.size)
                    val coverage = if (totalLocalDecks > stats.deckProgress.size) " · 展示前 ${stats.deckProgress.size} 本" else ""
                    Text("各词书学习进度", color = palette.ink, style = HomeDesign.sectionTitle)
                    Text("已学习 ${stats.insights.learnedDecks} / $totalLocalDecks 本词书$coverage", color = palette.muted, fontSize = 11.5.sp)
                }
            }
            // Integer division truncates, so 2 of 3 shows 66%, and a deck with zero total shows 0%
            // instead of dividing by zero. The percentage is not clamped, so learned above total
            // can exceed 100%.
            stats.deckProgress.forEach { deck ->
                val completionPercent = if (deck.total > 0) deck.learned * 100 / deck.total else 0
                // The bar fraction is clamped to 0..1 so it never overflows, even when the
                // percentage text does.
                val progress = if (deck.total > 0) {
                    (deck.learned.toFloat() / deck.total.toFloat()).coerceIn(0f, 1f)
                } else {
                    0f
                }
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // The weighted name takes only the leftover width and ellipsizes, so the
                        // counts always stay visible.
                        Text(
                            deck.name,
                            modifier = Modifier.weight(1f),
                            color = palette.ink,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("${deck.learned} / ${deck.total} ($completionPercent%)", color = palette.muted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // Because of truncation, emerald appears only once learned reaches total.
                    LorretecAnimatedProgress(
                        progress = progress,
                        height = 6.dp,
                        color = if (completionPercent >= 100) palette.emerald else palette.cobalt,
                    )
                }
            }
        }
    }
}
