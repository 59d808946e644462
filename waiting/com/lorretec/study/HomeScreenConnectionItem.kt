package com.lorretec.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Retry reloads through the view model. Diagnostics only sets the caller-owned flag, and the
 * settings callback is passed through unchanged.
 */
private class HomeScreenConnectionItem(
    private val state: LibraryUiState,
    private val enabled: Boolean,
    private val vm: LibraryViewModel,
    private val connectionSettings: () -> Unit,
    private val diagnostics: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        HomeConnectionIssue(
            hasSnapshot = state.hasHomeSnapshot,
            enabled = enabled,
            onRetry = { vm.reload() },
            onDiagnostics = { diagnostics.value = true },
            onSettings = connectionSettings
        )
    }
}
