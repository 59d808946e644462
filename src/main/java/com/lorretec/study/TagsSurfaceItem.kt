/*
 * Adds one list item that wraps the tags editor in a full-width, flat surface with a 20dp rounded
 * outline in the palette's line color.
 */
package com.lorretec.study

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun LazyListScope.tagsSurfaceItem(
    palette: LorretecSemanticColors,
    editor: NoteEditor,
    state: LibraryUiState,
    vm: LibraryViewModel
) {
    item {
        // The outline comes from the border modifier using the same 20dp shape as the surface, so
        // the Surface border parameter stays null.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, palette.line, RoundedCornerShape(20.dp)),
            shape = RoundedCornerShape(20.dp),
            color = palette.surface,
            border = null,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp
        ) {
            TagsEditorContent(editor, state, vm)
        }
    }
}
