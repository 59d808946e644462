/*
 * Text-change callback for a template's answer field: it cuts input to its first 200000 characters
 * and passes the edited template to changeTemplate.
 */
package com.lorretec.study

internal class TemplateAnswerChange(
    private val template: NoteTemplate,
    private val editor: NoteEditor,
    private val index: Int,
    private val viewModel: LibraryViewModel,
) : (String) -> Unit {
    override fun invoke(it: String) {
        changeTemplate(editor, index, viewModel, template.copy(answer = it.take(200000)))
    }
}
