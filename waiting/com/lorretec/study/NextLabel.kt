package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.font.FontWeight

/**
 * Forward button label; on the last card it says the end is reached instead of offering next.
 */
private class NextLabel(
    private val hasNext: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {

    @Composable
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) { val text = if (hasNext) "下一张 →" else "已到最后一张"
        Text(text, fontWeight = FontWeight.Bold, style = HomeDesign.bookTitle) }
}
