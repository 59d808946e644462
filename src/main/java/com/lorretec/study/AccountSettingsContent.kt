/*
 * Renders the account settings panel inside a column: a collapse button that clears settingsOpen,
 * a title, a group of settings rows, the support entry and any pending notice. The rows change no
 * data directly; they flip caller-owned flags or ask the view model to open preferences.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.AccountSettingsContent(
    settingsOpen: MutableState<Boolean>,
    palette: LorretecSemanticColors,
    state: LibraryUiState,
    vm: LibraryViewModel,
    passwordOpen: MutableState<Boolean>,
    confirmLogout: MutableState<Boolean>,
) {
    TextButton(onClick = { settingsOpen.value = false }) { Icon(Icons.Default.ArrowDropDown, null) }
    Text("设置", color = palette.ink, style = CoreDesign.title)
    CoreSettingsGroup {
        // Shown only with an account, labelled for first-time setup when passwordSetupRequired is
        // true, and disabled while loading or offline, whereas the other rows check only loading.
        if (state.account != null) SettingsRow(Icons.Default.Lock, if (state.account.passwordSetupRequired) "设置密码" else "修改密码", null, !state.loading && !state.offline) { passwordOpen.value = true }
        SettingsRow(Icons.Default.Settings, "存储与版本更新", "清理缓存、检查版本更新", !state.loading) { vm.navigatePreferences(true) }
        // Sets confirmLogout rather than logging out, so the caller must act on that flag.
        if (state.account != null) SettingsRow(Icons.AutoMirrored.Filled.ExitToApp, "退出登录", null, !state.loading) { confirmLogout.value = true }
    }
    AccountSupportEntry(state = state, vm = vm, compact = true)
    state.notice?.let { ProductNotice(it) }
}
