/*
 * Shows the finished-challenge summary: a pill-shaped badge, the score as correct answers over the
 * page's item count, and a button that opens another round limited to incorrect answers. The score
 * comes from the ChallengePage. Whether the button is enabled comes from LibraryUiState.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ChallengeResultContent(palette: LorretecSemanticColors, page: ChallengePage, state: LibraryUiState, viewModel: LibraryViewModel) {
    Column(
        Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The 999.dp radius is far larger than half this small badge's height, so the ends round
        // fully into a pill.
        Surface(shape = RoundedCornerShape(999.dp), color = palette.emeraldContainer) {
            Text(
                "挑战完成",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = palette.onEmeraldContainer,
                style = HomeDesign.caption,
                fontWeight = FontWeight.Bold,
            )
        }
        // The total is the size of the page's items list, so 7 correct out of 10 items reads 7 /
        // 10.
        Text(
            "本轮完成 · ${page.correctCount} / ${page.items.size} 题正确",
            color = palette.ink,
            style = HomeDesign.featureTitle,
        )
        // Enabled only when the state is not loading and pendingChallenge is null, so no new round
        // can be requested while either condition holds.
        LearningButton(
            onClick = { viewModel.openChallenge(onlyIncorrect = true) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading && state.pendingChallenge == null,
        ) { Text("再按错题挑战一轮") }
    }
}
