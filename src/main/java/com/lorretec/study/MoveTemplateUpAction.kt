/*
 * Swaps the template at index with the one just above it in a new mutable list. It then passes the
 * changed editor to updateEditor.
 */
package com.lorretec.study

import java.util.Collections

internal class MoveTemplateUpAction(
    val editor: NoteEditor,
    val index: Int,
    val vm: LibraryViewModel,

) : () -> Unit {

    override fun invoke() {

        updateEditor(
            vm,
            editor.copy(
                templates = editor.templates.toMutableList()
                    .also { Collections.swap(it, index, index - 1) }
            )
        )
    }
}
