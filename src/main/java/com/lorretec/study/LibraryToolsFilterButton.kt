/*
 * Lays out the library toolbar: a toggle that opens an inline keyword field, and a note button
 * that calls openNote on the view model. The draft query and the open flag live in saveable state
 * owned by LibraryTools. Both are passed as MutableState to the confirm button, which closes the
 * field and then hands the typed text to filtered.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Tools over the pages of an open book of one's own: the card filter, whose button applies the
 * query and closes it, and the note editor for the card in focus. Not shown while studying.
 */
@Composable
internal fun LibraryTools(state: LibraryUiState, vm: LibraryViewModel) {
    // Returning before the remembered state drops it while studying, so the draft and open flag
    // restart from state.filterQuery and closed afterwards.
    if (state.studying) return
    // Seeded once from state.filterQuery, with null giving an empty field; later changes to
    // state.filterQuery do not reseed it.
    val filterQuery = rememberSaveable { mutableStateOf(state.filterQuery.orEmpty()) }
    val filterOpen = rememberSaveable { mutableStateOf(false) }
    // Every condition must hold, so an owned selection while offline still disables both buttons.
    val enabled = !state.loading && !state.offline && state.account != null && state.selected?.owned == true
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { filterOpen.value = !filterOpen.value }, enabled = enabled) { Text("筛选卡片") }
        // getOrNull yields null for a missing page or an out-of-range index, so index 3 on a
        // three-item page disables this button.
        TextButton(onClick = vm::openNote, enabled = enabled && state.page?.items.orEmpty().getOrNull(state.index) != null) { Text("编辑笔记") }
    }
    if (filterOpen.value) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                filterQuery.value,
                { filterQuery.value = it },
                Modifier.weight(1f),
                label = { Text("关键词") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            LibraryToolsFilterButton(vm, filterQuery, filterOpen)
        }
    }
}

@Composable
internal fun LibraryToolsFilterButton(
    vm: LibraryViewModel,
    filterQuery: MutableState<String>,
    filterOpen: MutableState<Boolean>,
) {
    // The field closes before filtered runs, and the text stays in filterQuery, so reopening shows
    // the last query.
    TextButton(onClick = {
        filterOpen.value = false
        vm.filtered(filterQuery.value)
    }) { libraryToolsButtonLabel() }
}

@Composable
private fun libraryToolsButtonLabel() {
    Text("筛选")
}
