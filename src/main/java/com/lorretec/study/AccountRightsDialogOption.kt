/*
 * Renders one option label in the request dialog. When it is selected, it gets a check-mark prefix
 * and heavier type.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun AccountRightsDialogOption(
    selected: Boolean,
    label: String,
    isDanger: Boolean,
    palette: LorretecSemanticColors
) {
    Text(
        (if (selected) "✓ " else "") + label,
        Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        color = if (selected && isDanger) palette.onCoralContainer else if (selected) palette.onCobaltContainer else palette.ink,
        fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold
    )
}
