package com.lorretec.study

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * The shell's body once signed in (or as a guest): the note editor while a note is open, the
 * selected book's pages or study cards, otherwise the page of the current destination. settings
 * is the shell's flag for the settings view, which home and account can raise.
 */
@Composable
internal fun Workspace(
    state: LibraryUiState,
    model: LibraryViewModel,
    home: Boolean,
    settings: MutableState<Boolean>,
    scrollState: ScrollState,
    initialLanguage: String,
    exampleActive: Boolean,
    speaking: Boolean,
    preparing: Boolean,
    speechStatus: String,
    onSpeak: (Boolean) -> Unit,
) {
    val currentState = rememberUpdatedState(state)
    // A blank language (onboarding skipped) means no starting filter.
    val libraryLanguage = remember(initialLanguage) { mutableStateOf(initialLanguage.ifBlank { null }) }
    // The book picked in home's switch sheet outlives home (an opened book, another tab) until a book is studied.
    val pinnedBookId = rememberSaveable { mutableStateOf<String?>(null) }
    LaunchedEffect(state.session != null) { if (state.session != null) pinnedBookId.value = null }
    when {
        state.editor != null -> AnkiEditorScreen(state, model)
        // Until a password is set the account page, which leads to setting it, is the only page.
        state.account?.passwordSetupRequired == true -> AccountScreen(state, model, settings)
        state.selected != null ->
            BookWorkspace(state, model, scrollState, exampleActive, speaking, preparing, speechStatus, onSpeak)
        else -> when (state.destination) {
            Destination.DECKS, Destination.LIBRARY -> HomeOrLibraryContent(home, model, settings, currentState, libraryLanguage, pinnedBookId)
            Destination.ACCOUNT -> AccountScreen(state, model, settings)
            Destination.CHALLENGE -> ChallengeScreen(state, model)
            Destination.STATS -> StatisticsScreen(state, model, false)
            Destination.JOURNEY -> StatisticsScreen(state, model, true)
            Destination.PREFERENCES -> PreferenceScreen(state, model)
        }
    }
}
