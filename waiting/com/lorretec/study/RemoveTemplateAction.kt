package com.lorretec.study

class RemoveTemplateAction(
    private val editor: NoteEditor,
    private val index: Int,
    private val vm: LibraryViewModel,

    ) : () -> Unit {

    override fun invoke() {
        // Drops only the entry at index; an out-of-range index leaves the list unchanged.
        vm.updateEditor(editor.copy(templates = editor.templates.filterIndexed { i, _ -> i != index }))
    }
}
