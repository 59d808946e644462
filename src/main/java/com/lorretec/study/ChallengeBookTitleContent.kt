package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver is not used. Only the book title is emitted.
 */
@Composable
internal fun RowScope.ChallengeBookTitleContent(book: Book) {
    Text(book.title)
}
