package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Emits several siblings with no wrapping container, so the caller's layout decides how they
 * stack.
 */
@Composable
fun ProgressRings(done: Int, total: Int, perRing: Int) {
    val palette = LorretecPalette.current
    val state = LearningPolicy.rings(done = done, total = total, perRing = perRing)
    Text(
        text = "第 ${state.block} / ${state.blocks} 组 · 每环最多 $perRing 张",
        color = palette.ink,
        style = MaterialTheme.typography.labelLarge,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        state.parts.forEach { part ->
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Height follows the weighted width, so rings scale with the available space.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .semantics {
                            // Screen readers hear each ring's started and total counts, which the
                            // indicator alone does not speak.
                            contentDescription = "本环已开始 ${part.done}，共 ${part.size} 张"
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // A ring with size 0 reports zero progress instead of dividing by zero; 3 done
                    // of 10 gives 0.3.
                    CircularProgressIndicator(
                        progress = { if (part.size == 0) 0f else part.done.toFloat() / part.size.toFloat() },
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(3.dp),
                        color = palette.cobalt,
                        trackColor = palette.surfaceSubtle,
                        strokeWidth = 3.5.dp,
                    )
                    // An empty ring shows a dash rather than a count, matching its zero progress.
                    Text(
                        text = if (part.size == 0) "—" else part.done.toString(),
                        color = palette.ink,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
                Text(
                    text = "/ ${part.size}",
                    color = palette.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
    Text(
        text = "按已练习过的不同卡片推进，不代表已经完全掌握。",
        color = palette.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}
