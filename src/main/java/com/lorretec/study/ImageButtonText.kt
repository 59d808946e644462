/*
 * Picks the button caption from imageData: a non-null value shows the replace-image text, and null
 * shows the optional insert prompt.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.ImageButtonText(
    imageData: MutableState<String?>,
) {
    Text(
        text = if (imageData.value != null) "更换配图" else "＋ 插入配图（可选）"
    )
}
