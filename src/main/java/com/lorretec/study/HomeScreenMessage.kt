/*
 * Shows a status message as full-width padded body text whose color depends on the library state.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun HomeScreenMessage(
    state: LibraryUiState,
    palette: LorretecSemanticColors,
    msg: String
) {
    // While a transfer is busy, the text uses the cobalt on-container color; otherwise it uses the
    // emerald one.
    Text(
        msg,
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        color = if (state.transferBusy) palette.onCobaltContainer else palette.onEmeraldContainer,
        style = HomeDesign.body
    )
}
