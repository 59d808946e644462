package com.lorretec.study

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LibraryToolsFilterButton(
    private val vm: LibraryViewModel,
    private val filterQuery: MutableState<String>,
    private val filterOpen: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // filterQuery is read when the button is clicked, so the latest typed query is applied.
        // The filter closes first.
        TextButton(onClick = {
            filterOpen.value = false
            vm.filtered(filterQuery.value)
        }) { libraryToolsButtonLabel() }
    }
}
