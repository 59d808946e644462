package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ChallengeBookTitleContent(
    private val book: Book,
) : @Composable RowScope.() -> Unit {
    /**
     * The RowScope receiver p1 is not used. Only the book title is emitted.
     */
    @Composable
    override fun invoke(p1: RowScope) {
        Text(book.title)
    }

}
