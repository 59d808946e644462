/*
 * Wraps the transfer body in a full-width surface card for the home lazy list, passing the state,
 * palette and tools flag unchanged to HomeScreenTransferContent.
 */
package com.lorretec.study

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun HomeScreenTransferItem(
    state: LibraryUiState,
    palette: LorretecSemanticColors,
    toolsState: MutableState<Boolean>
): @Composable LazyItemScope.() -> Unit {
        return {
            Surface(
                modifier = Modifier.fillMaxWidth().border(1.dp, palette.line, RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                color = palette.surface,
                content = HomeScreenTransferContent(state, palette, toolsState)
            )
        }
    }
