/*
 * Draws a short warning line for the account-rights request dialog. The line is tinted by which
 * request kind is currently selected.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun AccountRightsDialogHint(palette: LorretecSemanticColors, kind: MutableState<String>) {
    Text(
        "提交申请只记录待处理事项，不会立即注销账号或删除任何学习数据。勿填写密码、验证码或密钥。",
        Modifier.padding(12.dp),
        color = if (kind.value == "feedback") palette.onCobaltContainer else palette.onCoralContainer,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.bodySmall
    )
}
