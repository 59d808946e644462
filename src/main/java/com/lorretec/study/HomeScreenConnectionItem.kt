/*
 * Wraps HomeConnectionIssue as a lazy-list item, wiring retry to vm.reload(), settings to the
 * caller's callback and diagnostics to a shared flag.
 */
package com.lorretec.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.HomeScreenConnectionItem(
    state: LibraryUiState,
    enabled: Boolean,
    vm: LibraryViewModel,
    connectionSettings: () -> Unit,
    diagnostics: MutableState<Boolean>
) {
    // Setting diagnostics.value to true only changes state the caller owns; whatever reads that
    // flag decides what opens.
    HomeConnectionIssue(
        hasSnapshot = state.hasHomeSnapshot,
        enabled = enabled,
        onRetry = { vm.reload() },
        onDiagnostics = { diagnostics.value = true },
        onSettings = connectionSettings
    )
}
