/*
 * Builds the study overview from LibraryUiState as two stacked cards. The first shows today's card
 * count against the daily goal, with a progress bar and compact goal settings. The second appears
 * only when ResumePolicy picks a book, and offers to resume or start it. Data flows one way, from
 * state into the UI; actions go back only to the view model, through GoalSettings and the start
 * button's call to vm.startStudy.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Only reads state; any change to the goal, the counts or the pending work has to come from vm and
 * arrive as a new state.
 */
@Composable
internal fun LearningOverview(state: LibraryUiState, vm: LibraryViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Surface(
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainer
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(LorretecSpace.page),
                verticalArrangement = Arrangement.spacedBy(LorretecSpace.medium)
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier.weight(1f)
                    ) {
                        Text(
                            "今日练习",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelLarge
                        )
                        // Shows the raw state.today, so the text can go past the goal (for example
                        // 30 / 20), which matches the note below that practice continues after the
                        // target is reached.
                        Text(
                            "${state.today} / ${state.goal} 张",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.headlineMedium
                        )
                    }
                    GoalSettings(state, vm, compact = true)
                }
                // The goal is floored at 1 to avoid dividing by zero, then the ratio is clamped to
                // 0..1. For example, today 30 and goal 20 give 1.5, clamped to 1; goal 0 and today
                // 3 give 3 / 1, also clamped to 1. Keyed on the whole state, so any state change
                // rebuilds the lambda.
                val progress = remember(state) {
                    { (state.today.toFloat() / state.goal.coerceAtLeast(1)).coerceIn(0f, 1f) }
                }
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier.fillMaxWidth().height(6.dp)
                )
                Text(
                    "按不同卡片计数，达标后仍可继续。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // A null result means no resume card is shown at all.
        val recent = ResumePolicy.book(state.ownedBooks, state.resumeBookId)
        if (recent != null) {
            Surface(
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 0.5.dp
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(LorretecSpace.page),
                    verticalArrangement = Arrangement.spacedBy(LorretecSpace.medium)
                ) {
                    // A positive lastStudiedAt picks the "continue where you left off" heading;
                    // zero or less picks "start with this one".
                    Text(
                        if (recent.lastStudiedAt > 0) "接着上次学" else "从这本开始",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge
                    )
                    Text(
                        recent.title,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    // An empty unit list joins to a blank string, so the fallback prompt to choose
                    // units is shown instead.
                    Text(
                        recent.unitNames.joinToString("、").ifBlank { "进入后选择你想学的单元" },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The scope line is hidden when the selected units hold no cards, which avoids
                    // showing 0 / 0.
                    if (recent.scopeTotal > 0) {
                        Text(
                            "所选单元已开始 ${recent.scopeLearned} / ${recent.scopeTotal} 张",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // Starting is blocked while loading or while any pending operation exists.
                    val enabled = !state.loading && state.pending == null
                    // Remembered per vm and recent, so the click lambda keeps the same identity
                    // across recompositions until either of them changes.
                    val onStart = remember(vm, recent) { { vm.startStudy(recent) } }
                    LearningButton(
                        onClick = onStart,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                        enabled = enabled,
                        shape = MaterialTheme.shapes.medium
                    ) {
                        // The label depends on recent.learned, not on the scope counts shown
                        // above.
                        Text(if (recent.learned > 0) "继续学习" else "开始学习")
                    }
                }
            }
        }
    }
}
