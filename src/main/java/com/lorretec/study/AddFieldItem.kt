/*
 * Adds one full-width list item with a button that appends an empty field to the editor. The
 * button is enabled only when the state is not loading and the editor holds fewer than 64 fields.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal fun LazyListScope.addFieldItem(
    state: LibraryUiState,
    editor: NoteEditor,
    vm: LibraryViewModel,
    palette: LorretecSemanticColors
) {
    item {
        // The new field's name ends in the next count, so with 2 fields it ends in 3. The handler
        // is re-remembered per editor, so it always copies the current field list.
        ProductOutlineButton(
            onClick = remember(vm, editor) { { updateEditor(vm, editor.copy(fields = editor.fields + NoteField("新字段" + (editor.fields.size + 1), null, ""))) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading && editor.fields.size < 64
        ) {
            AddFieldLabel(palette)
        }
    }
}
