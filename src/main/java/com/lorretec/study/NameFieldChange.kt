/*
 * Builds a name-change callback that swaps in a renamed copy of field at index and emits a new
 * editor.
 */
package com.lorretec.study

internal fun nameFieldChange(
    editor: NoteEditor,
    index: Int,
    field: NoteField,
    update: (NoteEditor) -> Unit
): (String) -> Unit {
    return { name ->
        val fields = editor.fields.toMutableList()
        fields[index] = field.copy(name = name)
        update(editor.copy(fields = fields))
    }
}
