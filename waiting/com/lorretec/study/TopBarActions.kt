package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Supplies the top bar's action row, holding the setup and entering flags, the shared settings
 * toggle, the UI state and the palette.
 */
private class TopBarActions(
        private val passwordSetupPending: Boolean,
        private val entering: Boolean,
        private val settings: MutableState<Boolean>,
        private val state: State<LibraryUiState>,
        private val palette: LorretecSemanticColors
    ) : @Composable RowScope.() -> Unit {

        @Composable
        override fun invoke(scope: RowScope) {
        }

        companion object {
            /**
             * Writing true to the shared state lets every composable reading it recompose.
             */
            private fun onSettingsClick(settings: MutableState<Boolean>) {
                settings.value = true
            }
        }
    }
