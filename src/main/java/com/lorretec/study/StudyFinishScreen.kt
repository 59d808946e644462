/*
 * Renders the end-of-queue card from LibraryUiState and passes its actions either to
 * LibraryViewModel or to the caller's onSwitchUnits. The challenge button and the home link both
 * call model.back() first, then take their own step: openChallenge for the selected book, or
 * navigation to Destination.DECKS.
 */
package com.lorretec.study

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shown when the session queue is empty: the round's figures, a challenge on the same book, and
 * ways to pick other units or to go home.
 */
@Composable
internal fun StudyFinishScreen(state: LibraryUiState, model: LibraryViewModel, onSwitchUnits: () -> Unit) {
    val palette = LorretecPalette.current
    val session = state.session
    val book = state.selected
    Surface(
        modifier = Modifier.fillMaxWidth().border(1.dp, palette.line, RoundedCornerShape(22.dp)),
        shape = RoundedCornerShape(22.dp),
        color = palette.surface,
    ) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The corner radius of 999.dp is larger than half of any height this badge can have,
            // so the badge is drawn as a pill.
            Surface(shape = RoundedCornerShape(999.dp), color = palette.emeraldContainer) {
                Text(
                    "本轮队列已完成",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    color = palette.onEmeraldContainer,
                    fontWeight = FontWeight.Bold,
                    style = HomeDesign.caption,
                )
            }
            // The learned/total line is left out when no session is held; the daily line below it
            // is still shown.
            if (session != null) {
                // With learned 8 and scopeTotal 20, this reads 已学 8 / 20 张.
                Text("已学 ${session.learned} / ${session.scopeTotal} 张", color = palette.ink, style = HomeDesign.featureTitle)
            }
            Text("今日 ${state.today} / ${state.goal} 张", color = palette.muted, style = HomeDesign.body)
            // openChallenge needs the selected book, so the challenge button only appears when
            // there is one; without it, only the unit switch and the home link remain.
            if (book != null) {
                LearningButton(
                    onClick = {
                        model.back()
                        openChallenge(model, book)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.loading,
                ) { ChallengeLinkLabel() }
            }
            // The unit chips stand above this card; the caller brings them into view.
            OutlinedButton(
                onClick = onSwitchUnits,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
            ) {
                // The label uses ink colour.
                Text("切换其他学习单元", color = palette.ink, style = HomeDesign.bookTitle)
            }
            // This link sets no enabled flag, so unlike the two buttons above it can still be
            // tapped while state.loading is true.
            TextButton(onClick = {
                model.back()
                model.navigate(Destination.DECKS)
            }) {
                Text(
                    "返回首页仪表盘",
                    color = palette.muted,
                    fontWeight = FontWeight.SemiBold,
                    style = HomeDesign.body,
                )
            }
        }
    }
}
