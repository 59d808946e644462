package com.lorretec.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Lazy-list item for the editor's apply step: the impact must be checked before the confirm button
 * appears, and both depend on the loading state.
 */
internal class AnkiEditorItem(
    private val state: LibraryUiState,
    private val editor: NoteEditor,
    private val model: LibraryViewModel,
    private val colors: LorretecSemanticColors,
    private val confirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // While loading, every button below is disabled, so a new preview, confirm or close
            // cannot start mid-request.
            if (state.loading) NativeLoading("正在检查修改")
            state.error?.let {
                // Retry runs the same preview call as the check button.
                NativeError(it, enabled = !state.loading, onRetry = remember(model) { { model.previewNote() } })
            }
            // Without an impact result only the check button is shown; confirming needs an impact
            // first.
            val impact = editor.impact
            if (impact != null) {
                // Removing notes or fields is shown as a warning
                val destructive = impact.removed > 0 || impact.removedFields > 0
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = if (destructive) {
                        // Destructive impacts get an amber fill and border and others emerald,
                        // both borders at 40% alpha.
                        colors.amberContainer
                    } else {
                        colors.emeraldContainer
                    },
                    border = BorderStroke(
                        1.dp,
                        if (destructive) {
                            colors.amber.copy(alpha = 0.4f)
                        } else {
                            colors.emerald.copy(alpha = 0.4f)
                        },
                    ),
                ) {
                    ImpactSummary(impact, destructive, colors)
                }
                // This click only raises the confirm flag; nothing is applied from here.
                LearningButton(
                    enabled = !state.loading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                    onClick = remember { { confirm.value = true } },
                ) {
                    Text("确认应用到 AnkiDroid")
                }
            } else {
                LearningButton(
                    enabled = !state.loading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                    onClick = remember(model) { { model.previewNote() } },
                ) {
                    Text("检查影响")
                }
            }
            // Closes the note through the model; disabled during loading like the other buttons.
            TextButton(
                onClick = remember(model) { { model.closeNote() } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
            ) {
                Text("放弃修改并返回", color = colors.muted, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
