/*
 * Declares a row-scoped top bar actions composable taking the password-setup and entering flags,
 * settings flag, library state and palette, plus a helper that sets the settings flag to true.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun RowScope.TopBarActions(
    passwordSetupPending: Boolean,
    entering: Boolean,
    settings: MutableState<Boolean>,
    state: State<LibraryUiState>,
    palette: LorretecSemanticColors
) {
}

private fun onSettingsClick(settings: MutableState<Boolean>) {
    settings.value = true
}
