/*
 * Builds a handler dropping field i; other indexes shift down.
 */
package com.lorretec.study

internal fun RemoveField(editor: NoteEditor, i: Int, update: (NoteEditor) -> Unit):() -> Unit = {
    update(editor.copy(fields = editor.fields.filterIndexed { idx, _ -> idx != i }))
}
