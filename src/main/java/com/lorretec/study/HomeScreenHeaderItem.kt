/*
 * Renders a single header row for a lazy list. A weighted title group on the left pushes the
 * action icons to the right edge. The composable keeps no state of its own: it flips caller-owned
 * MutableState flags and passes the rest, plus the view model, to the shelf menu items, so the
 * parent reacts on recomposition.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** Header row of the card library: title, snapshot badge, search toggle and the shelf menu. */
@Composable
internal fun LazyItemScope.HomeScreenHeaderItem(
    status: HomeReadState,
    state: LibraryUiState,
    palette: LorretecSemanticColors,
    searchOpen: MutableState<Boolean>,
    shelfMenu: MutableState<Boolean>,
    customCardOpen: MutableState<Boolean>,
    toolsOpen: MutableState<Boolean>,
    enabled: Boolean,
    vm: LibraryViewModel,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives this group all width left over after the icons, keeping the buttons
        // right-aligned.
        Row(
            Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "我的卡片",
                color = palette.ink,
                style = HomeDesign.sectionTitle,
                modifier = Modifier.semantics { heading() },
            )
            if (state.hasHomeSnapshot) {
                // A 999.dp corner radius exceeds half the badge height, so the surface draws as a
                // pill.
                Surface(shape = RoundedCornerShape(999.dp), color = palette.surfaceSubtle) {
                    HomeScreenHeaderSnapshot(state, palette)
                }
            }
        }
        // The search toggle appears only in the CONTENT state, and each tap inverts the shared
        // flag.
        if (status == HomeReadState.CONTENT) IconButton(onClick = { searchOpen.value = !searchOpen.value }) { HomeScreenSearchToggleIcon(palette) }
        // The Box anchors the dropdown to the more button's position.
        Box {
            // The button is disabled while a transfer is busy, so the menu cannot be opened then.
            IconButton(onClick = { shelfMenu.value = true }, enabled = !state.transferBusy) { HomeScreenMoreIcon(palette) }
            // Visibility reads the same flag the button sets, and dismissing clears it.
            DropdownMenu(expanded = shelfMenu.value, onDismissRequest = { shelfMenu.value = false }) {
                HomeScreenShelfMenuItems(customCardOpen, enabled, state, vm, toolsOpen, shelfMenu)
            }
        }
    }
}
