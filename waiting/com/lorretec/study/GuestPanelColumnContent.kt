package com.lorretec.study

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

private class GuestPanelColumnContent(
        private val vm: LibraryViewModel,
        private val state: State<LibraryUiState>
    ) : @Composable ColumnScope.() -> Unit {

        @Composable
        override fun invoke(scope: ColumnScope) {
            // Reading state.value during composition makes the panel recompose whenever the
            // library state changes.
            GuestReadingPanel(
                state.value,
                vm,
                true
            )
        }
    }
