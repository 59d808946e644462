/*
 * Prefetches speech for the whole session queue while studying, otherwise for this card alone;
 * returns without action when no deck is selected.
 */
package com.lorretec.study

import androidx.compose.runtime.State

internal suspend fun prefetchSpeech(
    card: Word,
    vm: LibraryViewModel,
    state: State<LibraryUiState>,
) {
    val deck = state.value.selected ?: return
    val cards = if (state.value.studying) state.value.session?.items.orEmpty() else listOf(card)
    vm.prefetchUpcomingSpeech(deck, cards)
}
