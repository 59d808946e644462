package com.lorretec.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class HomeScreenLambda15(
    private val state: LibraryUiState,
    private val vm: LibraryViewModel,
    private val enabled: Boolean,
    private val tools: MutableState<Boolean>,
) {
    @Suppress("ComposableLambdaParameterPosition", "ComposableLambdaParameterNaming")
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The reading panel shows only for a guest with non-empty guestReading; any other state
        // falls through to HomeEmpty.
        if (state.guest && state.guestReading.isNotEmpty()) {
            GuestReadingPanel(state = state, vm = vm)
        } else {
            HomeEmpty(
                connected = state.account != null,
                importEnabled = enabled,
                onImport = { vm.navigate(Destination.LIBRARY) },
                onLibrarySearch = { tools.value = true },
                onConnect = { vm.signIn() },
            )
        }
    }
}
