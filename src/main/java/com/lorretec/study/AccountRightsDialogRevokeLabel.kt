/*
 * Draws the bold coral label for withdrawing a request. The RowScope receiver means it can only be
 * called inside a row-scoped content block.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.AccountRightsDialogRevokeLabel(palette: LorretecSemanticColors) {
    Text("撤回申请", color = palette.coral, fontWeight = FontWeight.Bold)
}
