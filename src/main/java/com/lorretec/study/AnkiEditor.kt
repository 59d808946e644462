/*
 * Renders the note editor as one scrolling column: a header item, a middle section picked by a
 * remembered tab index, and a footer item. Tab 0 shows field cards with add-field and save rows,
 * tab 1 shows template cards with an add-template row, and any other value shows the tags surface.
 * Edits reach the view model through updateEditor, which stamps each copy with a new request id.
 * Saving takes two steps: the save row requests a preview, and the confirmation dialog opened
 * through the footer's callback calls saveNote.
 */
package com.lorretec.study

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import java.util.UUID

@Composable
fun AnkiEditorScreen(state: LibraryUiState, vm: LibraryViewModel) {
    // The screen draws nothing while the state holds no editor, and it returns before any state is
    // remembered.
    val editor = state.editor ?: return
    val colors = LorretecPalette.current
    val haptic = LocalHapticFeedback.current
    // The same state object is passed to EditorHeader, and the middle section reads it, so both
    // see one tab value; it starts on the fields tab.
    val tab = remember { mutableIntStateOf(0) }
    var showConfirm by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .imePadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The lambda lets item builders outside this composable open or close the dialog by
        // flipping showConfirm.
        buildEditorItems(editor, colors, state, haptic, tab, vm) { showConfirm = it }
    }

    if (showConfirm) {
        // Confirm closes the dialog before calling saveNote and is disabled while loading. The
        // warning text is used when either impact count is above zero: removed 0 with
        // removedFields 2 still shows it. A null impact counts as 0 and gives the general message.
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            shape = RoundedCornerShape(24.dp),
            containerColor = colors.surface,
            confirmButton = {
                TextButton(onClick = { showConfirm = false; vm.saveNote() }, enabled = !state.loading) {
                    Text("確定")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) { Text("取消") }
            },
            title = { Text("确认修改") },
            text = {
                Text(
                    if (editor.impact?.removed ?: 0 > 0 || editor.impact?.removedFields ?: 0 > 0) {
                        "将移除${editor.impact?.removed}张卡及其正常学习记录，并删除${editor.impact?.removedFields}个字段的内容。保留卡片的进度不变。确认已检查预览并保留所需APKG备份。"
                    } else {
                        "修改会影响同模型的笔记。已有卡片编号和进度保留，新卡从头开始。"
                    }, color = colors.muted
                )
            }
        )
    }
}

/**
 * Items are added in a fixed order, header first and footer last, so the middle section changes
 * without moving either end.
 */
private fun LazyListScope.buildEditorItems(
    editor: NoteEditor, colors: LorretecSemanticColors,
    state: LibraryUiState, haptic: HapticFeedback, tab: MutableIntState, vm: LibraryViewModel,
    setShowConfirm: (Boolean) -> Unit
) {
    item { EditorHeader(colors, editor, state, haptic, tab) }
    
    when (tab.intValue) {
        0 -> {
            // Each card gets the whole list plus its index, so it can build a changed copy of the
            // list from its own position.
            itemsIndexed(editor.fields) { index, _ ->
                NoteFieldCard(editor.fields, colors, state, vm, editor, index)
            }
            addFieldItem(state, editor, vm, colors)
            item { SaveRow(colors, editor, state, vm) }
        }
        1 -> {
            // Template cards work the same way, by index into the full template list.
            itemsIndexed(editor.templates) { index, template ->
                NoteTemplateCard(editor.templates, colors, state, vm, editor, index)
            }
            item { AddTemplateRow(editor, state, vm, colors) }
        }
        else -> tagsSurfaceItem(colors, editor, state, vm)
    }

    // The footer is added on every tab, so the dialog can be opened from any section.
    item { FooterRow(state, editor, vm, colors, setShowConfirm) }
}

// Pushes the edited note to the view model with a fresh request id.
internal fun updateEditor(vm: LibraryViewModel, editor: NoteEditor) {
    // Each call draws a new random request id, so two successive edits never share one, even when
    // their content is identical.
    vm.editNote(editor.copy(requestId = UUID.randomUUID().toString()))
}

// Saving starts with the impact check (run again after later edits); the footer then asks to
// confirm before anything is applied.
@Composable
private fun SaveRow(colors: LorretecSemanticColors, editor: NoteEditor, state: LibraryUiState, vm: LibraryViewModel) {
    ProductOutlineButton(
        onClick = { vm.previewNote() },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.loading
    ) {
        SaveButtonLabel(colors)
    }
}

// A new template starts empty under the next free number; cloze notes keep their single template.
@Composable
private fun AddTemplateRow(editor: NoteEditor, state: LibraryUiState, vm: LibraryViewModel, colors: LorretecSemanticColors) {
    // With two templates, the new one is named "卡片 3" and has a null second value and empty third
    // and fourth values.
    ProductOutlineButton(
        onClick = { updateEditor(vm, editor.copy(templates = editor.templates + NoteTemplate("卡片 " + (editor.templates.size + 1), null, "", ""))) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.loading && !editor.cloze
    ) {
        AddTemplateLabel(colors)
    }
}
