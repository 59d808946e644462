/*
 * Builds the header row of the home list, with a two-line heading on the left and a row of pill
 * buttons on the right. The custom-card and batch pills only set the MutableState flags the caller
 * owns to true, so the caller decides what opening a card means. The explore pill calls
 * viewModel.navigate with LIBRARY. Which pills appear depends on account, offline and
 * batchImportEnabled, and enabled controls whether any pill can be clicked.
 */
package com.lorretec.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Header row for the home list: heading text on the left and action pills on the right, driven
 * by the given UI state.
 */
@Composable
internal fun LazyItemScope.HomeScreenHeroItem(
    palette: LorretecSemanticColors,
    state: LibraryUiState,
    customCardOpen: MutableState<Boolean>,
    enabled: Boolean,
    batchImportEnabled: Boolean,
    batchCardOpen: MutableState<Boolean>,
    viewModel: LibraryViewModel
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the heading column only the width left after the pills are measured, so
        // long text wraps instead of pushing the pills off the screen.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "每天一点，让记忆积累",
                color = palette.cobalt,
                fontWeight = FontWeight.Bold,
                style = HomeDesign.caption
            )
            // The heading semantics let screen readers find and jump to this line as a heading.
            Text(
                "今天，记得更多一点",
                Modifier.semantics { heading() },
                color = palette.ink,
                style = HomeDesign.featureTitle
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both card pills need an account and a connection, so an account with offline = true
            // hides them and leaves only the explore pill.
            if (state.account != null && !state.offline) {
                // remember is keyed on the state holder, so the click lambda stays the same across
                // recompositions until a different MutableState is passed in.
                Surface(
                    onClick = remember(customCardOpen) {
                        { customCardOpen.value = true }
                    },
                    enabled = enabled,
                    shape = RoundedCornerShape(999.dp),
                    color = palette.cobalt,
                    content = { CustomCardButtonContent() }
                )
                // The batch pill also needs batchImportEnabled, and it shares the same enabled
                // flag as the custom pill.
                if (batchImportEnabled) Surface(
                    onClick = remember(batchCardOpen) { { batchCardOpen.value = true } },
                    enabled = enabled,
                    shape = RoundedCornerShape(999.dp),
                    color = palette.cobaltContainer,
                    border = BorderStroke(1.dp, palette.cobalt.copy(alpha = 0.28f)),
                    content = { BatchLabel(palette) }
                )
            }
            // The explore pill is always shown but is disabled when offline, so enabled = true
            // with offline = true gives a visible pill that cannot be clicked.
            Surface(
                onClick = remember(viewModel) { { viewModel.navigate(Destination.LIBRARY) } },
                enabled = enabled && !state.offline,
                shape = RoundedCornerShape(999.dp),
                color = palette.surface,
                border = BorderStroke(1.dp, palette.line),
                content = { ExploreButtonText(palette) }
            )
        }
    }
}

/** The custom card pill: white on the cobalt fill. */
@Composable
private fun CustomCardButtonContent() {
    // Uses the same padding and caption style as the explore label, so these two pills come out
    // the same size.
    Text(
        "＋ 制卡",
        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold,
        style = HomeDesign.caption
    )
}
