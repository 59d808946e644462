/*
 * Draws the bottom navigation bar: a thin divider above one row holding four tab items and a wider
 * central study button. Each tab's selected flag is derived from state.destination and only holds
 * while state.selected is null, and tapping a tab calls onNavigate with a fixed destination. The
 * study button is not a tab: it starts study on the recent book through onStartStudy, or sets
 * showNoBookGuide to true when there is no recent book. One interaction source feeds both the
 * button's click handling and its spring-driven press scale.
 */
package com.lorretec.study

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * tabsEnabled gates the four tabs only; the study button's enabled state comes from state.loading
 * and state.pending alone.
 */
@Composable
internal fun LearningNavigationContent(
    palette: LorretecSemanticColors,
    state: LibraryUiState,
    tabsEnabled: Boolean,
    motion: Boolean,
    onNavigate: (Destination) -> Unit,
    largeType: Boolean,
    recent: Book?,
    onStartStudy: (Book) -> Unit,
    showNoBookGuide: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        HorizontalDivider(thickness = 0.75.dp, color = palette.line)
        // selectableGroup lets accessibility services treat the selectable children as one set,
        // and navigationBarsPadding keeps the row clear of the system navigation bar.
        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 8.dp, vertical = 6.dp)
                .selectableGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keying remember on onNavigate keeps the same click lambda across recompositions,
            // creating a new one only when onNavigate itself changes.
            NavTabItem(
                "首页",
                state.destination == Destination.DECKS && state.selected == null,
                tabsEnabled,
                motion,
                remember(onNavigate) { { onNavigate(Destination.DECKS) } },
                { selected, color -> NavGlyphHome(selected, color, Modifier.size(24.dp)) },
            )
            // When largeType is true, the shorter label is shown.
            val exploreLabel = if (largeType) "探索" else "探索广场"
            // This is the only tab with an extra condition: it is also disabled while
            // state.offline is true.
            NavTabItem(
                exploreLabel,
                state.destination == Destination.LIBRARY && state.selected == null,
                tabsEnabled && !state.offline,
                motion,
                remember(onNavigate) { { onNavigate(Destination.LIBRARY) } },
                { selected, color -> NavGlyphLibrary(selected, color, Modifier.size(24.dp)) },
            )
            // 中央「学习」主操作：略宽、主色圆形按钮，按下时缩放。
            val studyEnabled = !state.loading && state.pending == null
            // The same source is passed to selectable below; without that, pressed would never
            // turn true and the button would not scale.
            val interactionSource = remember { MutableInteractionSource() }
            val pressed by interactionSource.collectIsPressedAsState()
            // The target is 0.91 only while pressed and motion are both true, so with motion off
            // the circle stays at 1. A damping ratio of 0.5 lets the spring overshoot slightly on
            // release.
            val scale by animateFloatAsState(
                if (pressed && motion) 0.91f else 1f,
                spring(dampingRatio = 0.5f, stiffness = 1500f),
                label = "navStudyScale",
            )
            // selected = state.studying reports the button as selected to accessibility.
            // indication = null removes the ripple, leaving the scale as the only press feedback.
            val studySlot = Modifier
                .weight(1.1f)
                .selectable(
                    selected = state.studying,
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = studyEnabled,
                    role = Role.Button,
                ) {
                    // showNoBookGuide is owned by the caller; this only ever sets it to true,
                    // never back to false.
                    if (recent != null) onStartStudy(recent) else showNoBookGuide.value = true
                }
                .semantics {
                    // This description is what gets announced for the whole slot, naming the
                    // recent book's title when there is one.
                    contentDescription = if (recent != null) {
                        "开始学习 ${recent.title}"
                    } else {
                        "学习（选择词书）"
                    }
                }
                .heightIn(min = 68.dp)
                .padding(horizontal = 2.dp, vertical = 2.dp)
            Column(
                studySlot,
                verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // graphicsLayer scales the drawn circle at draw time, so the 44.dp layout size and
                // the label position do not move while pressed.
                Box(
                    Modifier
                        .size(44.dp)
                        .graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                        }
                        .clip(CircleShape)
                        .background(
                            if (studyEnabled) MaterialTheme.colorScheme.primary else palette.line,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // When disabled, the circle switches to palette.line and the icon to
                    // palette.muted, matching the faded label below.
                    val iconTint = if (studyEnabled) MaterialTheme.colorScheme.onPrimary else palette.muted
                    NavGlyphStudyFlashcard(iconTint, Modifier.size(22.dp))
                }
                // Clearing this text's semantics stops the visible label from being read out again
                // after the slot's contentDescription.
                Text(
                    "学习",
                    modifier = Modifier.clearAndSetSemantics { },
                    fontSize = 11.5.sp,
                    lineHeight = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (studyEnabled) palette.cobalt else palette.muted.copy(alpha = 0.5f),
                )
            }
            NavTabItem(
                "挑战",
                state.destination == Destination.CHALLENGE && state.selected == null,
                tabsEnabled,
                motion,
                remember(onNavigate) { { onNavigate(Destination.CHALLENGE) } },
                { selected, color -> NavGlyphChallenge(selected, color, Modifier.size(24.dp)) },
            )
            // This tab counts as selected for any of the four listed destinations, but tapping it
            // always navigates to ACCOUNT.
            NavTabItem(
                "我的",
                state.selected == null &&
                    state.destination in setOf(
                        Destination.ACCOUNT,
                        Destination.JOURNEY,
                        Destination.STATS,
                        Destination.PREFERENCES,
                    ),
                tabsEnabled,
                motion,
                remember(onNavigate) { { onNavigate(Destination.ACCOUNT) } },
                { selected, color -> NavGlyphAccount(selected, color, Modifier.size(24.dp)) },
            )
        }
    }
}
