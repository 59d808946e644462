package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

private class SkipOrBackLabel(
    private val hasNext: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {

    @Composable
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Without a next card the button returns to the word book instead of skipping forward.
        Text(if (hasNext) "跳过此卡片 · 继续浏览" else "返回词书")
    }
}
