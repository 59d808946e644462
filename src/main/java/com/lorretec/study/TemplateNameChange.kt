/*
 * A text-change callback that copies the captured template with the new name and hands it to
 * changeTemplate for the template at index.
 */
package com.lorretec.study

internal class TemplateNameChange(
    private val template: NoteTemplate,
    private val editor: NoteEditor,
    private val index: Int,
    private val vm: LibraryViewModel

) : (String) -> Unit {

    override fun invoke(it: String) {
        changeTemplate(
            editor,
            index,
            vm,
            template.copy(name = it)
        )
    }
}
