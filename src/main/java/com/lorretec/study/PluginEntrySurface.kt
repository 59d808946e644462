/*
 * Renders one plugin setting as a bordered card in a lazy list. The row at index supplies four
 * strings, and its key picks which of four MutableState flags is read. That flag and the key then
 * select a status hint. The strings, flag, hint, prefs and all four states are handed on to
 * PluginSwitchRow.
 */
package com.lorretec.study

import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.PluginEntrySurface(
    items: List<List<String>>,
    palette: LorretecSemanticColors,
    quickEditState: MutableState<Boolean>,
    richClozeState: MutableState<Boolean>,
    frozenState: MutableState<Boolean>,
    batchState: MutableState<Boolean>,
    pluginPrefs: SharedPreferences,
    index: Int,
) {
    // Each row needs at least four strings, or the reads below throw.
    val item = items[index]
    // Order is preference key, title, Anki reference, then description.
    val key = item[0]
    val title = item[1]
    val ankiRef = item[2]
    val desc = item[3]

    // Any key other than the three named falls through to batch import.
    val isOn = when (key) {
        "quickEdit" -> quickEditEnabled(quickEditState)
        "richClozeTable" -> richClozeTableEnabled(richClozeState)
        "frozenFields" -> frozenFieldsEnabled(frozenState)
        else -> batchImportEnabled(batchState)
    }

    // Uses the same key split as isOn, so an unknown key also gets the batch import hint.
    val statusHint = when (key) {
        "quickEdit" -> if (isOn) "已开启 · 背词时支持原地快速编辑" else "已关闭 · 背词界面更极简"
        "richClozeTable" -> if (isOn) "已开启 · 自动渲染挖空胶囊与对比表格" else "已关闭 · 保持纯文本显示"
        "frozenFields" -> if (isOn) "已开启 · 连续制卡保留当前词书与语言" else "已关闭 · 每次制卡单独选择"
        else -> if (isOn) "已开启 · 支持多行文本一键批量生成卡片" else "已关闭 · 仅保留单张制卡"
    }

    Surface(
        shape = RoundedCornerShape(16.dp),
        color = palette.surface,
        border = BorderStroke(1.dp, palette.line),
    ) {
        PluginSwitchRow(palette, ankiRef, desc, isOn, statusHint, title, pluginPrefs, key, quickEditState, richClozeState, frozenState, batchState)
    }
}

/**
 * Each of these four helpers just reads its state's current value, so composition tracks that
 * read.
 */
private fun quickEditEnabled(state: MutableState<Boolean>) = state.value

private fun richClozeTableEnabled(state: MutableState<Boolean>) = state.value

private fun frozenFieldsEnabled(state: MutableState<Boolean>) = state.value

private fun batchImportEnabled(state: MutableState<Boolean>) = state.value
