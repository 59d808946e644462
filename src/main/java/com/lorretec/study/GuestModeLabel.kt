/*
 * Shows the bold cobalt guest-mode prompt; the RowScope receiver means it can only be called from
 * inside a Row.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.GuestModeLabel(
    palette: LorretecSemanticColors,
) {
    Text(
        "免登录，先体验游客模式 →",
        color = palette.cobalt,
        fontWeight = FontWeight.Bold,
    )
}
