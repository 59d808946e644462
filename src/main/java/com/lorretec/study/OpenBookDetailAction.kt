/*
 * Holds one book and, when called as a no-argument function, writes that book into the shared
 * detail state.
 */
package com.lorretec.study

import androidx.compose.runtime.MutableState

internal class OpenBookDetailAction(
    private val book: Book,
    private val detail: MutableState<Book?>
) : () -> Unit {
    override fun invoke() {
        setDetail(detail, book)
    }
}

private fun setDetail(detail: MutableState<Book?>, book: Book) {
    detail.value = book
}
