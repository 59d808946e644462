/*
 * Draws the dialog's small heading in the cobalt-container foreground colour. It uses a fixed 11sp
 * bold size rather than a typography style from the theme.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun AccountRightsDialogTitle(palette: LorretecSemanticColors) {
    Text("数据透明与账号权益", Modifier.padding(horizontal = 10.dp, vertical = 3.dp), color = palette.onCobaltContainer, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}
