/*
 * Draws the bottom action bar of the book screen, choosing one control from the LibraryUiState
 * snapshot and sending taps to LibraryViewModel. The if-chain picks the control in order: a
 * skip-or-restart button when CardRenderPolicy allows skipping, a reveal button before the card is
 * revealed, RatingButtons while studying, and otherwise a next button. Because of this order, the
 * skip case wins over the reveal case even when the card is not yet revealed.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material3.Surface
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp

/**
 * Bottom bar of the book screen: skip or restart for a card that cannot render, reveal, the
 * rating buttons while studying, or next while browsing.
 */
@Composable
internal fun StudyActionBar(state: LibraryUiState, model: LibraryViewModel, intervalHints: Map<String, String>) {
    val palette = LorretecPalette.current
    // Screens under 600 dp tall get smaller vertical padding and lower minimum button heights.
    val compactHeight = LocalConfiguration.current.screenHeightDp < 600
    val haptics = LocalHapticFeedback.current
    // While studying, the card is the head of the session queue; while browsing, it is the page
    // item at state.index. If there is no card, the bar draws nothing at all.
    val card = (if (state.studying) state.session?.items?.firstOrNull() else state.page?.items?.getOrNull(state.index)) ?: return
    // After a rating the predicted next card shows while the rating is still being saved.
    val previewingNext = state.studying && state.pending != null && state.pending.cardId != card.id
    Surface(color = palette.surface) {
        // The insets padding keeps the buttons above the navigation bar and the soft keyboard.
        Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding()) {
            HorizontalDivider(thickness = 0.75.dp, color = palette.line)
            Column(
                Modifier
                    .widthIn(max = LorretecSpace.contentWidth)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally)
                    .padding(horizontal = 20.dp, vertical = if (compactHeight) 6.dp else 12.dp)
            ) {
                // Pages hold 20 words; true while the current word is not the last of the whole list.
                val page = state.page
                // For example, page 3, index 5 and total 46 give 40 + 5 + 1 = 46, which is not
                // below 46, so this is the last word; with total 47 a next word exists. A null
                // page gives false.
                val hasNext = page != null && (page.page - 1) * 20 + state.index + 1 < page.total
                if (CardRenderPolicy.maySkip(state.studying, state.loading, state.renderFailed)) {
                    // Keying remember on hasNext and model rebuilds the lambda only when those
                    // change, so recompositions keep the same callback.
                    val onClick = remember(hasNext, model) {
                        {
                            // When a later word exists the unreadable card is skipped; at the end
                            // of the list model.back() is called, matching the new-round label.
                            if (hasNext) model.skipUnreadable() else model.back()
                        }
                    }
                    LearningButton(
                        onClick,
                        Modifier.fillMaxWidth().heightIn(min = if (compactHeight) 42.dp else 52.dp),
                    ) {
                        Text(if (hasNext) "跳过本轮不可识别词" else "开始新一轮")
                    }
                } else if (!state.revealed) {
                    // Because && binds tighter than ||, previewingNext alone passes the first
                    // group. Otherwise the button needs no loading and, while studying, no pending
                    // save. Rich cards must also wait for renderReady.
                    val enabled = (previewingNext || !state.loading && (!state.studying || state.pending == null)) &&
                        (!card.rich || state.renderReady)
                    val onClick = remember(haptics, model) {
                        {
                            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                            model.reveal()
                        }
                    }
                    LearningButton(
                        onClick,
                        Modifier.fillMaxWidth().heightIn(min = if (compactHeight) 44.dp else 54.dp),
                        enabled,
                        RoundedCornerShape(16.dp),
                    ) {
                        Text(if (previewingNext) "查看完整内容" else "显示释义")
                    }
                } else if (state.studying) {
                    RatingButtons(state, model, intervalHints)
                } else {
                    val onClick = remember(model) {
                        {
                            model.next()
                        }
                    }
                    LearningButton(
                        onClick,
                        Modifier.fillMaxWidth().heightIn(min = 54.dp),
                        !state.loading && hasNext,
                        RoundedCornerShape(16.dp),
                    ) {
                        Text(if (hasNext) "下一个" else "已是最后一个")
                    }
                }
            }
        }
    }
}
