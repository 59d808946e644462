package com.lorretec.study

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One screen serves two destinations. journey switches the headings, shows CoreJourney in place of
 * the statistics cards, and flips the target of the second bottom button between STATS and
 * JOURNEY.
 */
@Composable
internal fun StatisticsScreen(
    state: LibraryUiState,
    vm: LibraryViewModel,
    journey: Boolean,
) {
    val palette = LorretecPalette.current
    AdaptivePage {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                if (journey) "探索与成长足迹" else "数据与记忆节律",
                color = palette.cobalt,
                style = HomeDesign.caption,
                fontWeight = FontWeight.Bold,
            )
            Text(
                if (journey) "记忆旅程" else "学习统计",
                color = palette.ink,
                style = CoreDesign.title,
            )
        }
        // The offline banner comes before the account check, so it also shows for signed-out
        // users.
        if (state.offline) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = palette.amberContainer,
            ) {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Default.CloudOff,
                        contentDescription = null,
                        tint = palette.onAmberContainer,
                        modifier = Modifier.size(18.dp),
                    )
                    Text(
                        "离线模式，显示本机记忆统计和近期足迹。",
                        color = palette.onAmberContainer,
                        style = HomeDesign.caption,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        if (state.account == null) {
            Surface(
                modifier = Modifier.fillMaxWidth().border(1.dp, palette.line, RoundedCornerShape(20.dp)),
                shape = RoundedCornerShape(20.dp),
                color = palette.surface,
            ) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Default.Lock,
                            contentDescription = null,
                            tint = palette.cobalt,
                            modifier = Modifier.size(22.dp),
                        )
                        Text(
                            "登录后同步本机记忆旅程",
                            color = palette.ink,
                            style = CoreDesign.section,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Text(
                        "可以先完成离线记忆；登录后再把答题结果严格归档到你的账号，避免不同用户的记忆曲线混在一起。",
                        color = palette.body,
                        style = HomeDesign.body,
                    )
                    // The auth mode is set to LOGIN before navigating, so PROFILE is reached with
                    // login already selected.
                    Button(
                        onClick = {
                            vm.dispatch(LibraryEvent.SelectAuth(AuthMode.LOGIN))
                            vm.navigate(Destination.PROFILE)
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text("去登录", fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Signed-out users see only the header, the offline banner and this prompt. Returning
            // here also skips the loading bar, errors, stats and the bottom button row.
            return@AdaptivePage
        }

        // The progress bar is drawn above the existing content instead of replacing it, so stale
        // stats stay visible during a reload.
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The error is shown next to any stats already loaded, not in place of them. Its retry
        // action is enabled only when no load is running.
        state.error?.let { CoreError(it, !state.loading, vm::reload) }

        // When stats is null, nothing is drawn between the error and the bottom buttons.
        state.stats?.let { s ->
            if (journey) {
                CoreJourney(s)
            } else {
            StatsKpiGrid(s)
            CodexActivityCard(s)
            MasteryDistributionCard(s)
            LearningInsightsCard(s)
            // remember(vm) keeps the same lambda instance across recompositions while vm is
            // unchanged, so AccountLearningSummary is not handed a new callback each time.
            val openJourney = remember(vm) { { vm.navigate(Destination.JOURNEY) } }
            AccountLearningSummary(state, openJourneyClick = openJourney)

            // The deck progress card is left out entirely when there is no per-deck data.
            if (s.deckProgress.isNotEmpty()) {
                DeckProgressListCard(s)
            }

            // Recent practice history, one card per attempt tagged by its rating.
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.SpaceBetween,
                Alignment.CenterVertically,
            ) {
                Text(
                    "最近的练习足迹",
                    color = palette.ink,
                    style = HomeDesign.sectionTitle,
                )
                // The total comes from s.attempts, not from the number of history cards listed
                // below.
                Text(
                    "累计 ${s.attempts} 次",
                    color = palette.muted,
                    style = HomeDesign.caption,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (s.history.isEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth().border(1.dp, palette.line, RoundedCornerShape(16.dp)),
                    shape = RoundedCornerShape(16.dp),
                    color = palette.surface,
                ) {
                    Text(
                        "完成任意卡片练习后，你的记忆足迹会自动记录到这里。",
                        modifier = Modifier.padding(18.dp),
                        color = palette.body,
                        style = HomeDesign.body,
                    )
                }
            } else {
                // Ratings are matched case-sensitively against the four known strings. Any other
                // value, including an empty one, falls back to the neutral "练习" chip instead of
                // failing.
                val ratingStyle: (String) -> Triple<String, Color, Color> = { r ->
                    when (r) {
                        "again" -> Triple("重来", palette.coralContainer, palette.onCoralContainer)
                        "hard" -> Triple("困难", palette.amberContainer, palette.onAmberContainer)
                        "good" -> Triple("记得", palette.emeraldContainer, palette.onEmeraldContainer)
                        "easy" -> Triple("轻松", palette.cobaltContainer, palette.onCobaltContainer)
                        else -> Triple("练习", palette.surfaceSubtle, palette.ink)
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    s.history.forEach { h ->
                        val (label, container, on) = ratingStyle(h.rating)
                        Surface(
                            modifier = Modifier.fillMaxWidth().border(1.dp, palette.line, RoundedCornerShape(16.dp)),
                            shape = RoundedCornerShape(16.dp),
                            color = palette.surface,
                        ) {
                            Row(
                                Modifier.padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Box(
                                    Modifier.clip(RoundedCornerShape(999.dp)).background(container).padding(horizontal = 9.dp, vertical = 3.dp),
                                ) { Text(label, color = on, style = CoreDesign.micro, fontWeight = FontWeight.Bold) }
                                Column(Modifier.weight(1f)) {
                                    // Long deck names are cut to one line so each history card
                                    // keeps the same height.
                                    Text(h.deckName, color = palette.ink, style = HomeDesign.caption, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                    Text(
                                        ReviewTimeline.dateGroupLabel(h.timestampMs),
                                        color = palette.muted,
                                        style = CoreDesign.meta,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            }
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons are disabled while state.loading is true.
            OutlinedButton(
                onClick = remember(vm) { { vm.reload() } },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                enabled = !state.loading,
                shape = RoundedCornerShape(14.dp),
            ) {
                Icon(Icons.Default.Refresh, null)
                Spacer(Modifier.width(6.dp))
                Text("刷新统计", fontWeight = FontWeight.Bold)
            }
            OutlinedButton(
                onClick = remember(vm, journey) {
                    { vm.navigate(if (journey) Destination.STATS else Destination.JOURNEY) }
                },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                enabled = !state.loading,
                shape = RoundedCornerShape(14.dp),
            ) {
                Icon(Icons.Default.Route, null)
                Spacer(Modifier.width(6.dp))
                Text(if (journey) "返回统计" else "记忆旅程", fontWeight = FontWeight.Bold)
            }
        }
    }
}
