/*
 * Renders two equal-width tabs that switch between password login and code login. Each tab writes
 * straight into MutableState objects that the caller owns and shares with the rest of the form, so
 * one click changes the mode, the reset flag and the typed fields together. Both tabs are disabled
 * while state.loading is true.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 密码登录 / 验证码登录切换，切换时退出重置密码并清空输入
 *
 * Clicking a tab, even the one already selected, leaves reset mode and clears password, token
 * and error, so input never carries across modes.
 */
@Composable
internal fun LoginModeTabs(
    state: LibraryUiState,
    palette: LorretecSemanticColors,
    codeMode: MutableState<Boolean>,
    resetPassword: MutableState<Boolean>,
    password: MutableState<String>,
    token: MutableState<String>,
    inputError: MutableState<String?>,
) {
    Row(
        Modifier.padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        val entries = listOf(
            false to "密码登录",
            true to "验证码登录 / 注册",
        )
        entries.forEach { (isCode, label) ->
            val selected = !resetPassword.value && codeMode.value == isCode
            // weight(1f) splits the row evenly between the two entries. Unselected tabs stay
            // transparent, so only the active one shows the palette surface color.
            Surface(
                onClick = {
                    codeMode.value = isCode
                    resetPassword.value = false
                    password.value = ""
                    token.value = ""
                    inputError.value = null
                },
                modifier = Modifier.weight(1f),
                enabled = !state.loading,
                shape = RoundedCornerShape(10.dp),
                color = if (selected) palette.surface else Color.Transparent,
            ) {
                LoginModeTabLabel(selected, palette, label)
            }
        }
    }
}
