/*
 * Wraps the notice text in a full-width, rounded cobalt container and returns it as a lazy-list
 * item lambda, so the home list places it as a single row.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun HomeScreenNoticeItem(
    state: LibraryUiState,
    palette: LorretecSemanticColors
): @Composable LazyItemScope.() -> Unit {
        return {
            // The container and the text use a matching palette pair.
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = palette.cobaltContainer, content = HomeScreenNoticeContent(state, palette))
        }
    }
