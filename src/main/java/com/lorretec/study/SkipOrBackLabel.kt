/*
 * Labels the secondary action as skip-and-continue while cards remain, or as a return to the word
 * book at the end.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SkipOrBackLabel(hasNext: Boolean) {
    Text(if (hasNext) "跳过此卡片 · 继续浏览" else "返回词书")
}
