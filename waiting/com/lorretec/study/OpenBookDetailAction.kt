package com.lorretec.study

import androidx.compose.runtime.MutableState

/**
 * Each invocation writes this captured book into detail, replacing whatever book was there.
 */
private class OpenBookDetailAction(
    private val book: Book,
    private val detail: MutableState<Book?>
) : () -> Unit {
    override fun invoke() {
        setDetail(detail, book)
    }
}
