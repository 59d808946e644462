package com.lorretec.study

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun HomeOrLibraryContent(
    home: Boolean,
    vm: LibraryViewModel,
    settings: MutableState<Boolean>,
    state: State<LibraryUiState>,
    initialLibraryLanguage: MutableState<String?>,
    pinnedBookId: MutableState<String?>,
) {
    // The screen is fixed by the home flag. Reading state.value here makes
    // either screen recompose when the state changes.
    if (home)
        HomeScreen(state.value, vm, pinnedBookId, onSettingsClick = { settings.value = true })
    else LibraryScreen(state.value, vm, initialLanguage = initialLibraryLanguage.value)
}
