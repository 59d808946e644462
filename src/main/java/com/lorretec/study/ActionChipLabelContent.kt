/*
 * Renders a chip's action label as one bold, padded, single line of small text in the palette's
 * on-cobalt-container color.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implements the composable function type itself, so an instance can be passed directly wherever a
 * content slot is expected.
 */
private class ActionChipLabelContent(
    private val palette: LorretecSemanticColors,
    private val actionLabel: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            actionLabel,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = palette.onCobaltContainer,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
    }

}
