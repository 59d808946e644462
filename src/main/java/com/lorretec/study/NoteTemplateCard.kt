/*
 * Renders the template at index as a full-width card and hands the card body to
 * TemplateEditorContent, along with the same state, view model, editor, index and palette.
 */
package com.lorretec.study

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Row content for the note template list: a bordered card per template. */
@Composable
internal fun NoteTemplateCard(
    items: List<NoteTemplate>,
    palette: LorretecSemanticColors,
    state: LibraryUiState,
    vm: LibraryViewModel,
    editor: NoteEditor,
    index: Int,
) {
    // Indexing throws IndexOutOfBoundsException when index is outside items.
    val template = items[index]
    // The border and the surface shape share the same 20dp corner radius, so the outline follows
    // the card's rounded edge.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, palette.line, RoundedCornerShape(20.dp)),
        shape = RoundedCornerShape(20.dp),
        color = palette.surface,
    ) {
        TemplateEditorContent(template, state, vm, editor, index, palette)
    }
}
