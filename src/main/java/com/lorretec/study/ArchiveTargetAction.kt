/*
 * Callback that, when invoked, writes its book into the shared, nullable archive-target state.
 */
package com.lorretec.study

import androidx.compose.runtime.MutableState

private class ArchiveTargetAction(
    private val book: Book,
    private val archiveTarget: MutableState<Book?>,
) : () -> Unit {
override fun invoke() {
    archiveTarget.value = book
}
}
