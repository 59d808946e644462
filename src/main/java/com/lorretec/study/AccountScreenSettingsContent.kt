/*
 * Adds the preferences and settings rows to the account screen; both are disabled while
 * state.loading is true.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Preferences and settings rows of the account screen. */
@Composable
internal fun ColumnScope.AccountScreenSettingsContent(
    state: LibraryUiState,
    vm: LibraryViewModel,
    settingsOpen: MutableState<Boolean>,
) {
    // Preferences are reached through vm.navigatePreferences(false).
    SettingsRow(
        Icons.Default.Edit,
        "偏好",
        "外观主题、语音和离线词书",
        enabled = !state.loading,
    ) { vm.navigatePreferences(false) }
    // Settings opens by setting the caller's settingsOpen state rather than by navigating, so the
    // caller controls its display.
    SettingsRow(
        Icons.Default.Settings,
        "设置",
        "密码、应用存储、版本更新和隐私",
        enabled = !state.loading,
    ) { settingsOpen.value = true }
}
