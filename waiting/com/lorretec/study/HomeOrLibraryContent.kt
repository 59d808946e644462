package com.lorretec.study

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class HomeOrLibraryContent(
        private val home: Boolean,
        private val vm: LibraryViewModel,
        private val settings: MutableState<Boolean>,
        private val state: State<LibraryUiState>,
        private val initialLibraryLanguage: MutableState<String?>
    ) : @Composable () -> Unit {

        @Composable
        override fun invoke() {
            // The screen is fixed by the constructor's home flag. Reading state.value here makes
            // either screen recompose when the state changes.
            if (home)
                HomeScreen(state.value, vm, onSettingsClick = { settings.value = true })
            else LibraryScreen(state.value, vm, initialLanguage = initialLibraryLanguage.value)
        }
    }
