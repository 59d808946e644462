package com.lorretec.study

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LibraryToolsFilterButton(
    vm: LibraryViewModel,
    filterQuery: MutableState<String>,
    filterOpen: MutableState<Boolean>,
) {
    // filterQuery is read when the button is clicked, so the latest typed query is applied.
    // The filter closes first.
    TextButton(onClick = {
        filterOpen.value = false
        vm.filtered(filterQuery.value)
    }) { libraryToolsButtonLabel() }
}

@Composable
private fun libraryToolsButtonLabel() {
    Text("筛选")
}
