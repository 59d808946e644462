package com.lorretec.study

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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
private class AnkiEditorItem(
    private val palette: LorretecSemanticColors,
    private val editor: NoteEditor,
    private val state: LibraryUiState,
    private val haptics: HapticFeedback,
    private val sectionState: MutableIntState
) : @Composable LazyItemScope.() -> Unit {
    /**
     * Implementing the LazyItemScope receiver function type lets an instance be passed directly as
     * lazy list item content; the scope argument is not used.
     */
    @Composable
    override fun invoke(p1: LazyItemScope) {
        val editor = editor
        val state = state
        val palette = palette
        val haptics = haptics
        val sectionState = sectionState
        // The border and the surface use the same 22.dp shape, so the outline follows the clipped
        // corners.
        Surface(
            modifier = Modifier.fillMaxWidth().border(1.dp, palette.line, RoundedCornerShape(22.dp)),
            shape = RoundedCornerShape(22.dp),
            color = palette.surface
        ) {
            // Background comes before padding, so the gradient fills the whole card, including the
            // 18.dp inset.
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
                    // A 999.dp radius is more than half the chip height, so the ends are fully
                    // round.
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = palette.cobaltContainer
                    ) {
                        AnkiEditorFields(editor, palette)
                    }
                    // Both counts are read from the editor on each recomposition; an empty list
                    // shows 0.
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
                    // Section selection lives in the passed-in state rather than being created
                    // here, so the caller owns it and shares it.
                    AnkiEditorSections(state, palette, haptics, sectionState)
                }
            }
        }
    }
}
