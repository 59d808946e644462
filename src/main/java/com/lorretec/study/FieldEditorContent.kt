/*
 * Renders one field of a NoteEditor as a section. A header row holds a one-based position badge
 * and the move up, move down and remove buttons, and below it are inputs for the field's name and
 * value. Every control is disabled while state.loading is true. The name and value handlers never
 * change the editor in place. They build a new NoteEditor copy and pass it to update, so the
 * caller must feed that editor back in before the change appears.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun FieldEditorContent(
    state: LibraryUiState,
    vm: LibraryViewModel,
    palette: LorretecSemanticColors,
    editor: NoteEditor,
    index: Int,
    field: NoteField,
    update: (NoteEditor) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // SpaceBetween pushes the badge to the left edge and the button group to the right edge.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // A 999.dp corner radius is larger than half of any badge height, so the shape draws
            // as a pill.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = palette.cobaltContainer
            ) {
                // index is zero-based, so the first field (index 0) is labelled 字段 1.
                Text(
                    "字段 ${index + 1}",
                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = palette.cobalt,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Up is disabled at index 0 and down at lastIndex, for example at index 2 when
                // there are three fields. Remove is disabled when the editor holds a single field.
                TextButton(onClick = MoveFieldUp(editor, index, update), enabled = !state.loading && index > 0, content = moveUpLabel)
                TextButton(onClick = MoveFieldDown(editor, index, update), enabled = !state.loading && index < editor.fields.lastIndex, content = moveDownLabel)
                TextButton(onClick = RemoveField(editor, index, update), enabled = !state.loading && editor.fields.size > 1) {
                    RemoveFieldLabel(palette)
                }
            }
        }
        // The callback captures the editor, index and field from this composition and rebuilds the
        // list from them on every keystroke.
        OutlinedTextField(
            value = field.name,
            onValueChange = nameFieldChange(editor, index, field, update),
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading,
            label = fieldNameLabel,
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )
        // The value box starts at two lines and grows with its text until it reaches 260.dp.
        OutlinedTextField(
            value = field.value,
            onValueChange = valueFieldChange(editor, index, field, update),
            modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp),
            enabled = !state.loading,
            label = fieldValueLabel,
            singleLine = false,
            minLines = 2,
            shape = RoundedCornerShape(14.dp)
        )
    }
}

/**
 * These labels are defined once at file level, so every call passes the same lambda instances.
 */
private val moveUpLabel: @Composable RowScope.() -> Unit = { Text("上移") }
private val moveDownLabel: @Composable RowScope.() -> Unit = { Text("下移") }
private val fieldNameLabel: @Composable () -> Unit = { Text("字段名称") }
private val fieldValueLabel: @Composable () -> Unit = { Text("字段内容") }
