/*
 * Lays out the guest reading panel inside a column, passing it the current library state, the view
 * model and a fixed true flag.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun ColumnScope.GuestPanelColumnContent(
    vm: LibraryViewModel,
    state: State<LibraryUiState>
) {
    GuestReadingPanel(
        state.value,
        vm,
        true
    )
}
