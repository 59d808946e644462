/*
 * Builds the home screen's continue entry by wiring HomeContinue to view-model actions for the
 * recent book. The entry is disabled while the state has a pending operation.
 */
package com.lorretec.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.HomeContinueItem(
    recent: Book,
    enabled: Boolean,
    state: LibraryUiState,
    vm: LibraryViewModel,
    switchBookOpen: MutableState<Boolean>
) {
    HomeContinue(
        recent,
        enabled && state.pending == null,
        { vm.startStudy(recent) },
        { vm.open(recent) },
        // Switching books is only offered when more than one book is owned
        if (state.ownedBooks.size > 1) ({ switchBookOpen.value = true }) else null
    )
}
