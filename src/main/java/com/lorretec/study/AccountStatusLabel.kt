/*
 * Shows a small bold status tag: guest without an account, cloud sync paused when transferConsent
 * is exactly false, and signed in otherwise, a null consent included; accounts get the emerald
 * tone, guests the muted one.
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
internal fun AccountStatusLabel(state: LibraryUiState, palette: LorretecSemanticColors) {
    Text(
        if (state.account == null) "本机游客" else if (state.account.transferConsent == false) "云同步已暂停" else "已登录",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = if (state.account != null) palette.onEmeraldContainer else palette.muted,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold,
    )
}
