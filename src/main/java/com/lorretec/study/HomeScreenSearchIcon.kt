/*
 * Draws a 20 dp search glyph tinted palette.muted; its contentDescription is null, so
 * accessibility services treat it as decoration and skip it.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun HomeScreenSearchIcon(
    palette: LorretecSemanticColors,
) {
    Icon(
        Icons.Default.Search,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = palette.muted,
    )
}
