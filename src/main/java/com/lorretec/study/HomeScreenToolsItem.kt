/*
 * Lays out two equal-width outlined buttons side by side as a home-list item: one navigates to
 * Destination.LIBRARY, the other sets the caller-owned tools flag to true. Both take the same
 * enabled flag, shape and palette border, so they enable and disable together.
 */
package com.lorretec.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.HomeScreenToolsItem(
    palette: LorretecSemanticColors,
    vm: LibraryViewModel,
    enabled: Boolean,
    tools: MutableState<Boolean>
) {
    // Giving each button weight(1f) splits the row width evenly, and Top alignment keeps their
    // tops level if the labels differ in height.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        OutlinedButton(
            onClick = { vm.navigate(Destination.LIBRARY) },
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            enabled = enabled,
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(1.dp, palette.line)
        ) {
            AddWordbookButtonLabel(palette)
        }
        // This only raises the shared tools flag; anything it opens is left to whoever observes
        // that state.
        OutlinedButton(
            onClick = { tools.value = true },
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            enabled = enabled,
            shape = RoundedCornerShape(14.dp),
            border = BorderStroke(1.dp, palette.line)
        ) {
            ImportExportButtonLabel(palette)
        }
    }
}
