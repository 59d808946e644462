/*
 * Renders an editable card for the template at position index: a numbered pill badge, move-up and
 * remove buttons, then name, question and answer fields. The question and answer callbacks copy
 * the template and call changeTemplate, which writes it into a copied list and hands the new
 * editor to updateEditor. While state.loading is true, all five controls are disabled.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TemplateEditorContent(
    template: NoteTemplate,
    state: LibraryUiState,
    viewModel: LibraryViewModel,
    editor: NoteEditor,
    index: Int,
    palette: LorretecSemanticColors,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 999 dp radius is clamped by the shape to half the badge height, so the badge stays
            // fully rounded at any label width.
            Surface(shape = RoundedCornerShape(999.dp), color = palette.cobaltContainer) {
                TemplateIndexLabel(index, palette)
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Index 0 has no template above it, so with three templates only the cards at
                // indexes 1 and 2 get an active arrow.
                TextButton(onClick = MoveTemplateUpAction(editor, index, viewModel), enabled = !state.loading && index > 0, content = { MoveTemplateUpIcon() })
                // Cloze editors cannot remove templates, and the last remaining template cannot be
                // removed, so this button never empties the list: with two templates both cards
                // can remove, with one neither can.
                TextButton(
                    onClick = RemoveTemplateAction(editor, index, viewModel),
                    enabled = !state.loading && !editor.cloze && editor.templates.size > 1,
                    content = { RemoveTemplateLabel(palette) },
                )
            }
        }
        OutlinedTextField(
            value = template.name,
            onValueChange = TemplateNameChange(template, editor, index, viewModel),
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading,
            label = { Text("模板名称") },
            shape = RoundedCornerShape(14.dp),
        )
        // Starts three lines tall and is capped at 260 dp, so long template text does not grow the
        // card past that height.
        OutlinedTextField(
            value = template.question,
            onValueChange = TemplateQuestionChange(template, editor, index, viewModel),
            modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp),
            enabled = !state.loading,
            label = { Text("题面模板") },
            minLines = 3,
            shape = RoundedCornerShape(14.dp),
        )
        OutlinedTextField(
            value = template.answer,
            onValueChange = TemplateAnswerChange(template, editor, index, viewModel),
            modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp),
            enabled = !state.loading,
            label = { Text("答案模板") },
            minLines = 3,
            shape = RoundedCornerShape(14.dp),
        )
    }
}

// Replaces the template at the given position and pushes the edited note
internal fun changeTemplate(editor: NoteEditor, index: Int, viewModel: LibraryViewModel, template: NoteTemplate) {
    // toMutableList builds a new list, so the old editor's list is left as it was; the other
    // editor fields carry over through copy, and an index outside 0 until templates.size throws
    // IndexOutOfBoundsException.
    updateEditor(
        vm = viewModel,
        editor = editor.copy(templates = editor.templates.toMutableList().also { it[index] = template }),
    )
}

// Move-up arrow of a template card.
@Composable
private fun MoveTemplateUpIcon() {
    Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "上移模板")
}
