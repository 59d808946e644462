/*
 * Renders one login-mode tab title whose look reflects whether it is the active tab: cobalt and
 * extra-bold when active, muted and medium otherwise, always at 13sp with 9dp vertical padding.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LoginModeTabLabel(
    active: Boolean,
    palette: LorretecSemanticColors,
    title: String,
) {
    Text(
        title,
        modifier = Modifier.padding(vertical = 9.dp),
        color = if (active) palette.cobalt else palette.muted,
        fontSize = 13.sp,
        fontWeight = if (active) FontWeight.ExtraBold else FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}
