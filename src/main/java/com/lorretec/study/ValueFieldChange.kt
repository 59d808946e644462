/*
 * Builds a value-change callback that swaps in a copy of field with the new value at index, then
 * passes the new editor to update.
 */
package com.lorretec.study

internal fun valueFieldChange(
    editor: NoteEditor,
    index: Int,
    field: NoteField,
    update: (NoteEditor) -> Unit
): (String) -> Unit {
    return { value ->
        val fields = editor.fields.toMutableList()
        // Field values are capped at 200000 characters.
        fields[index] = field.copy(value = value.take(200000))
        update(editor.copy(fields = fields))
    }
}
