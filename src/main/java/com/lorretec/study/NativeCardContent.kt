/*
 * Renders the native card view for the selected deck, keyed so its remembered state resets when
 * context changes.
 */
package com.lorretec.study

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key

@Composable
fun NativeCardContent(
    card: Word,
    vm: LibraryViewModel,
    state: State<LibraryUiState>,
) {
    // Unlike the media panel's key, a change of card.scheduleToken alone also resets the view.
    key(state.value.server, state.value.account?.id, state.value.selected!!.id, card.id, card.scheduleToken) {
        NativeCardView(
            checkNotNull(state.value.selected),
            card,
            state.value.revealed,
            vm,
        )
    }
}
