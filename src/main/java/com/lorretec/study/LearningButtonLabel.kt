/*
 * Chooses the learning button's text from the book the user owns, if any.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.LearningButtonLabel(owned: Book?) {
    // A null book offers adding it; otherwise any learned count above zero offers continuing.
    Text(
        text = if (owned == null) "加入我的词书 →" else if (owned.learned > 0) "继续学习 →" else "开始学习 →",
        color = MaterialTheme.colorScheme.onPrimary,
        style = HomeDesign.bookTitle,
        fontWeight = FontWeight.Bold,
    )
}
