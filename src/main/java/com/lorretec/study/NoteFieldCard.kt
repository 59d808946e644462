/*
 * Renders the note field at position i as a rounded, outlined card whose inner editor reports its
 * changes back through the view model.
 */
package com.lorretec.study

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Draws one note field as a bordered card and passes its list position on to FieldEditorContent.
 */
@Composable
internal fun NoteFieldCard(
    items: List<NoteField>,
    palette: LorretecSemanticColors,
    state: LibraryUiState,
    vm: LibraryViewModel,
    editor: NoteEditor,
    i: Int,
) {
    // i must lie in 0 until items.size, or this lookup throws.
    val field = items[i]
    // The border and the surface share the 20.dp corner radius, so the outline follows the card's
    // rounded edge.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, palette.line, RoundedCornerShape(20.dp)),
        shape = RoundedCornerShape(20.dp),
        color = palette.surface,
    ) {
        // Each value the content emits is passed to updateEditor with vm.
        FieldEditorContent(
            state,
            vm,
            palette,
            editor,
            i,
            field,
        ) { updateEditor(vm, it) }
    }
}
