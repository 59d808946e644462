/*
 * Shows the white bold submit-button text. It switches to a waiting message while state.loading is
 * true and returns to the login-and-sync prompt otherwise.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/** 登录按钮文字，登录进行中时显示等待提示。 */
@Composable
internal fun RowScope.LoginSubmitLabel(
    state: LibraryUiState,
) {
    Text(
        text = if (state.loading) "正在登录…" else "登录并同步学习空间 →",
        color = Color.White,
        fontWeight = FontWeight.Bold,
        style = HomeDesign.bookTitle,
    )
}
