/*
 * Supplies the text body of the home notice card, which HomeScreenNoticeItem passes to its Surface
 * as content.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun HomeScreenNoticeContent(
    state: LibraryUiState,
    palette: LorretecSemanticColors
): @Composable () -> Unit {
        return {
            // A null notice shows as empty text, and the polite live region lets screen readers
            // announce a changed notice without cutting off current speech.
            Text(state.notice.orEmpty(), modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp).semantics { liveRegion = LiveRegionMode.Polite }, color = palette.onCobaltContainer, fontWeight = FontWeight.Medium, style = HomeDesign.body)
        }
    }
