/*
 * Renders the header and footer of the note and template editor in Compose. EditorHeader draws a
 * gradient card with the kind label, field and template counts, a caution text and section tabs
 * whose selected index lives in a MutableIntState owned by the caller. FooterRow drives a two-step
 * save: while editor.impact is null its main button asks the model for a preview, and once an
 * impact exists it shows the counts and a button that calls confirm(true). The tabs and every
 * footer button are disabled while state.loading is true.
 */
package com.lorretec.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// 笔记与模板编辑器的头部卡片；分区状态由 Screen 维护。
@Composable
internal fun EditorHeader(
    palette: LorretecSemanticColors,
    editor: NoteEditor,
    state: LibraryUiState,
    haptics: HapticFeedback,
    sectionState: MutableIntState
) {
    // The border is given the same 22dp rounded shape as the surface so the outline follows the
    // clipped corners instead of drawing a square frame.
    Surface(
        modifier = Modifier.fillMaxWidth().border(1.dp, palette.line, RoundedCornerShape(22.dp)),
        shape = RoundedCornerShape(22.dp),
        color = palette.surface
    ) {
        // The gradient is applied before padding, so it fills the whole card including the 18dp
        // inset around the content.
        Column(
            modifier = Modifier.background(Brush.verticalGradient(listOf(palette.heroStart, palette.heroEnd))).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // ── 标题：元信息 + 主说明 ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 999dp corner radius is larger than any realistic chip height, so the chip
                // always renders as a full pill.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = palette.cobaltContainer
                ) {
                    AnkiEditorKindLabel(editor, palette)
                }
                // Counts come straight from the editor lists; for example 3 fields and 2 templates
                // show "3 个字段 · 2 套模板".
                Text(
                    text = "${editor.fields.size} 个字段 · ${editor.templates.size} 套模板",
                    color = palette.muted,
                    fontWeight = FontWeight.Bold,
                    style = HomeDesign.caption
                )
            }
            Text(
                text = "笔记与模板",
                color = palette.ink,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.headlineSmall
            )
            Text(
                text = "字段和模板结构会影响同模型的其他笔记。先预览，再保存；建议先导出APKG。",
                color = palette.muted,
                style = MaterialTheme.typography.bodySmall
            )

            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = palette.surfaceSubtle) {
                // The tabs only read and write the shared index; which section body appears for
                // that index is decided by the caller.
                AnkiEditorSections(state, palette, haptics, sectionState)
            }
        }
    }
}

/**
 * Bottom action area; which primary button appears depends only on whether editor.impact is set,
 * and any error or loading line is stacked above it.
 */
@Composable
internal fun FooterRow(
    state: LibraryUiState,
    editor: NoteEditor,
    model: LibraryViewModel,
    colors: LorretecSemanticColors,
    confirm: (Boolean) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (state.loading) NativeLoading("正在检查修改")
        state.error?.let {
            // Retry always re-runs previewNote, whatever action produced the error;
            // remember(model) keeps the same lambda across recompositions until the model changes.
            CoreError(it, enabled = !state.loading, retry = remember(model) { { model.previewNote() } })
        }
        val impact = editor.impact
        if (impact != null) {
            // Removing notes or fields is shown as a warning
            val destructive = impact.removed > 0 || impact.removedFields > 0
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = if (destructive) {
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
            LearningButton(
                enabled = !state.loading,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                onClick = remember(confirm) { { confirm(true) } },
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
        // Leaves the editor through the model without previewing or confirming anything.
        TextButton(
            onClick = remember(model) { { model.closeNote() } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading,
        ) {
            Text("放弃修改并返回", color = colors.muted, fontWeight = FontWeight.SemiBold)
        }
    }
}

// Section tabs of the header: 0 fields, 1 templates, 2 tags (AnkiEditorScreen shows tags for any
// other index).
@Composable
private fun AnkiEditorSections(
    state: LibraryUiState,
    palette: LorretecSemanticColors,
    haptics: HapticFeedback,
    sectionState: MutableIntState
) {
    Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only the tags label is loaded from resources; the other two are literal strings.
        listOf("字段", "模板", stringResource(R.string.tags)).forEachIndexed { index, label ->
            val selected = sectionState.intValue == index
            Surface(
                onClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    sectionState.intValue = index
                },
                modifier = Modifier.weight(1f),
                enabled = !state.loading,
                shape = RoundedCornerShape(10.dp),
                color = if (selected) palette.surface else palette.surfaceSubtle,
            ) {
                Text(
                    label,
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = if (selected) palette.cobalt else palette.muted,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = HomeDesign.caption
                )
            }
        }
    }
}

// The counts of a schema preview; removed cards and fields are spelled out when there are any.
@Composable
private fun ImpactSummary(impact: SchemaImpact, destructive: Boolean, colors: LorretecSemanticColors) {
    // Text color is picked to pair with the amber or emerald container that FooterRow chose from
    // the same destructive flag.
    val ink = if (destructive) colors.onAmberContainer else colors.onEmeraldContainer
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            "影响 ${impact.affectedCards} 张卡 · 新增 ${impact.added} 张 · 移除 ${impact.removed} 张",
            color = ink,
            fontWeight = FontWeight.Bold
        )
        if (impact.removedFields > 0) {
            Text("将删除 ${impact.removedFields} 个字段的内容", color = ink, style = MaterialTheme.typography.bodySmall)
        }
        // An empty or whitespace-only warnings string hides this line entirely.
        if (impact.warnings.isNotBlank()) {
            Text(impact.warnings, color = ink, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun NativeLoading(label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Colors are read from LorretecPalette.current rather than passed in, so this indicator
        // follows the ambient palette.
        CircularProgressIndicator(Modifier.size(18.dp), color = LorretecPalette.current.cobalt, strokeWidth = 2.dp)
        Text(label, color = LorretecPalette.current.muted, style = MaterialTheme.typography.bodySmall)
    }
}
