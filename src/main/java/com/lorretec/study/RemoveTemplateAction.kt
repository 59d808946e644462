/*
 * Drops the template at index by filtering into a new list and submits it via updateEditor. An
 * out-of-range index removes nothing.
 */
package com.lorretec.study

internal class RemoveTemplateAction(
    private val editor: NoteEditor,
    private val index: Int,
    private val vm: LibraryViewModel,

    ) : () -> Unit {

    override fun invoke() {
        updateEditor(vm, editor.copy(templates = editor.templates.filterIndexed { i, _ -> i != index }))
    }
}
