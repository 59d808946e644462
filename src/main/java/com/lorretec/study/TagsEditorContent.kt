/*
 * Shows a padded column with one outlined text field bound to the editor's tags, disabled while
 * loading. Each edit reaches updateEditor as a copied editor.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun TagsEditorContent(
    editor: NoteEditor,
    state: LibraryUiState,
    vm: LibraryViewModel
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Text is capped at 10,000 characters, so a 12,000-character paste keeps only the first
        // 10,000. The handler is rebuilt whenever editor changes, so it copies the current editor.
        OutlinedTextField(
            editor.tags,
            remember(vm, editor) { { updateEditor(vm, editor.copy(tags = it.take(10_000))) } },
            Modifier.fillMaxWidth(),
            enabled = !state.loading,
            label = { Text(stringResource(R.string.tags)) },
            shape = RoundedCornerShape(14.dp)
        )
    }
}
