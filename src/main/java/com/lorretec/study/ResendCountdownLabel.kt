/*
 * Renders the caller's countdown as white text. Above zero, for example 42, it shows the seconds
 * left; zero or below shows the send prompt.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color

/** 验证码发送后的重发倒计时展示 */
@Composable
internal fun RowScope.ResendCountdownLabel(
    seconds: MutableIntState,
) {
    val label = if (seconds.intValue > 0) "${seconds.intValue}秒后重发" else "发送验证码"
    Text(label, color = Color.White)
}
