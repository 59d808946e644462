/*
 * Labels the captcha button as a fetch prompt until a captcha exists, then as a swap prompt.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CaptchaButtonLabel(
    state: LibraryUiState,
) {
    Text(
        if (state.captcha == null) "获取图形码" else "换一张",
    )
}
