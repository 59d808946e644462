/*
 * Chooses the home list's empty-state item: a guest with saved guest reading gets the reading
 * panel, and anyone else gets the empty-home view with import, library and sign-in actions.
 */
package com.lorretec.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.HomeScreenEmptyItem(
    state: LibraryUiState,
    vm: LibraryViewModel,
    enabled: Boolean,
    tools: MutableState<Boolean>,
) {
    if (state.guest && state.guestReading.isNotEmpty()) {
        GuestReadingPanel(state = state, vm = vm)
    } else {
        HomeEmpty(
            connected = state.account != null,
            importEnabled = enabled,
            onImport = { tools.value = true },
            onLibrarySearch = { vm.navigate(Destination.LIBRARY) },
            onConnect = { vm.signIn() },
        )
    }
}
