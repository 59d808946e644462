/*
 * Builds a click handler swapping field i with i + 1; i must not be last.
 */
package com.lorretec.study

import java.util.Collections

internal fun MoveFieldDown(editor: NoteEditor, i: Int, update: (NoteEditor) -> Unit):() -> Unit = {
    val l = editor.fields.toMutableList()
    Collections.swap(l, i, i + 1)
    update(editor.copy(fields = l))
}
