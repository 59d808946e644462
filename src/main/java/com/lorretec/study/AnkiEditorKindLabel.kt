/*
 * Shows a small bold label naming the editor mode, chosen only by whether the note is a cloze.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AnkiEditorKindLabel(
    editor: NoteEditor,
    colors: LorretecSemanticColors
) {
    // A cloze note gets the cloze workspace text and any other note gets the custom-note text,
    // padded 10dp sideways and 4dp vertically.
    Text(
        if (editor.cloze) "填空模板工作台" else "自定义笔记工作台",
        modifier = Modifier.padding(10.dp, 4.dp),
        color = colors.onCobaltContainer,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
