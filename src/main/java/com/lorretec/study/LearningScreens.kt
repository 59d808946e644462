/*
 * Renders the learning statistics UI with Jetpack Compose: rings for the current block of cards, a
 * statistics or journey page, an activity card with a daily heatmap or weekly bars, KPI and
 * insight tiles, per-deck progress, a mastery breakdown and a daily-goal dialog. StatisticsScreen
 * reads LibraryUiState and sends user actions to LibraryViewModel: sign in, reload, navigate and
 * set goal. The cards below it only read LearningStats and work out percentages and bar fractions
 * locally, and each division is guarded against a zero denominator. LearningActivityCard holds the
 * card's selection state and passes values and setter lambdas to a stateless body. ReviewTimeline
 * turns epoch-millisecond timestamps into day labels in the device time zone.
 */
package com.lorretec.study

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import java.time.Instant
import java.time.ZoneId

/**
 * Shows the current block number and the block count, one ring per part with its started count,
 * and a closing note; every figure comes from LearningPolicy.rings, which receives total, done and
 * perRing.
 */
@Composable
fun ProgressRings(done: Int, total: Int, perRing: Int) {
    val palette = LorretecPalette.current
    val state = LearningPolicy.rings(total = total, learned = done, size = perRing)
    Text(
        text = "第 ${state.block} / ${state.blocks} 组 · 每环最多 $perRing 张",
        color = palette.ink,
        style = MaterialTheme.typography.labelLarge,
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each part gets weight 1f, so the rings share the row width equally, and aspectRatio(1f)
        // keeps each ring's box square; more parts mean smaller rings.
        state.parts.forEach { part ->
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .semantics {
                            contentDescription = "本环已开始 ${part.done}，共 ${part.size} 张"
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // A zero-size part reports 0 instead of dividing by zero, which for floats
                    // would give NaN; for example, done 3 of size 8 gives 0.375 of a full ring.
                    CircularProgressIndicator(
                        progress = { if (part.size == 0) 0f else part.done.toFloat() / part.size.toFloat() },
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(3.dp),
                        color = palette.cobalt,
                        trackColor = palette.surfaceSubtle,
                        strokeWidth = 3.5.dp,
                    )
                    // A zero-size part shows a dash instead of a count, so an empty slot cannot be
                    // read as zero progress on real cards.
                    Text(
                        text = if (part.size == 0) "—" else part.done.toString(),
                        color = palette.ink,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
                Text(
                    text = "/ ${part.size}",
                    color = palette.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
    Text(
        text = "按已练习过的不同卡片推进，不代表已经完全掌握。",
        color = palette.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Builds the statistics page, or the journey page when journey is true, from one state. A guest
 * (account null) sees the offline banner if it applies, then only a sign-in card. Otherwise the
 * page shows, in order, a loading bar, any error, the stats content and the reload and toggle
 * buttons.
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
        // The offline banner comes before the account check, so guests see it too.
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
        // Guest branch: the card explains that answers are filed under an account, and its button
        // hands off to vm.signIn.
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
                        color = palette.muted,
                        style = HomeDesign.body,
                    )
                    // signIn leaves the guest state for the sign-in screen.
                    Button(
                        onClick = {
                            vm.signIn()
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text("去登录", fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Leaves the page lambda early, so a guest gets no loading bar, error, statistics or
            // action buttons.
            return@AdaptivePage
        }

        // The bar is drawn above any stats already in state, so the old figures stay visible while
        // a reload runs.
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // CoreError receives the error, a flag that is true when no load is running, and
        // vm::reload.
        state.error?.let { CoreError(it, !state.loading, vm::reload) }

        // When stats is null no cards appear, but the action row below still renders, so reload
        // stays reachable after a failed first load.
        state.stats?.let { s ->
            if (journey) {
                // The journey page hands all of its content to CoreJourney; the cards in the else
                // branch belong only to the statistics page.
                CoreJourney(s)
            } else {
            StatsKpiGrid(s)
            LearningActivityCard(s)
            MasteryDistributionCard(s)
            LearningInsightsCard(s)
            // remember(vm) keeps one lambda instance while the view model is unchanged, so
            // AccountLearningSummary does not get a new callback on each recomposition.
            val openJourney = remember(vm) { { vm.navigate(Destination.JOURNEY) } }
            AccountLearningSummary(state, openJourneyClick = openJourney)

            // The deck card is left out entirely rather than drawn empty when no deck progress
            // exists.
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
                Text(
                    "累计 ${s.attempts} 次",
                    color = palette.muted,
                    style = HomeDesign.caption,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // An empty history shows one placeholder card instead of the list; the attempts total
            // above it is still shown.
            if (s.history.isEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth().border(1.dp, palette.line, RoundedCornerShape(16.dp)),
                    shape = RoundedCornerShape(16.dp),
                    color = palette.surface,
                ) {
                    Text(
                        "完成任意卡片练习后，你的记忆足迹会自动记录到这里。",
                        modifier = Modifier.padding(18.dp),
                        color = palette.muted,
                        style = HomeDesign.body,
                    )
                }
            } else {
                // Maps the four rating strings to a label and a container and content color pair.
                // Any other string, including an empty one, falls back to a neutral practice label
                // on the subtle surface with ink text.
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
                    // Entries are drawn in the order the history list supplies; nothing here sorts
                    // or limits them.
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
                                // The 999.dp corner radius exceeds half the chip's height, so the
                                // rating badge is drawn as a pill.
                                Box(
                                    Modifier.clip(RoundedCornerShape(999.dp)).background(container).padding(horizontal = 9.dp, vertical = 3.dp),
                                ) { Text(label, color = on, style = CoreDesign.micro, fontWeight = FontWeight.Bold) }
                                Column(Modifier.weight(1f)) {
                                    Text(h.deck, color = palette.ink, style = HomeDesign.caption, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                    // Uses the default now, so the labels are worked out against
                                    // the clock at composition time.
                                    Text(
                                        ReviewTimeline.dateGroupLabel(h.at),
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

        // The row sits outside the stats block, so it shows for any signed-in user, even with no
        // stats or with an error; both buttons are disabled while a load runs.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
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
            // Keyed on both vm and journey, so the lambda is rebuilt when the page flips and
            // always targets the other destination: STATS from the journey page, JOURNEY from the
            // statistics page.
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

/**
 * Wraps the activity body in a bordered card and owns its selection state. summaryLabel, when
 * given, replaces the default subtitle, and onShowDetails, when given, adds a details button at
 * the bottom.
 */
@Composable
fun LearningActivityCard(stats: LearningStats, summaryLabel: String? = null, onShowDetails: (() -> Unit)? = null) {
    val palette = LorretecPalette.current

    // Only the period choice uses rememberSaveable, so it survives rotation and process recreation.
    // The day and week selections use plain remember and reset to null when that happens.
    var selectedPeriod by rememberSaveable { mutableStateOf("daily") }
    var selectedDay by remember { mutableStateOf<String?>(null) }
    var selectedWeek by remember { mutableStateOf<String?>(null) }

    // 把 "yyyy-MM-dd" 文本格式化为中文友好的"M月d日"形式,
    // 例如 "2026-07-15" -> "7月15日"。
    fun zhDate(s: String): String {
        val parts = s.split("-")
        if (parts.size < 3) return s
        return "${parts[1].toIntOrNull() ?: parts[1]}月${parts[2].toIntOrNull() ?: parts[2]}日"
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, palette.line, RoundedCornerShape(20.dp)),
        shape = RoundedCornerShape(20.dp),
        color = palette.surface
    ) {
        // The body receives every selection value together with a setter, so it holds no state of
        // its own and all changes pass back through these lambdas.
        LearningActivityCardContent(palette, stats, summaryLabel, onShowDetails, selectedPeriod, { selectedPeriod = it }, selectedDay, { selectedDay = it }, selectedWeek, { selectedWeek = it })
    }
}

/**
 * Body of the activity card: a daily or weekly switch, the days of the heatmap or the weeks as
 * bars, and the figures of the tapped day or week.
 */
@Composable
private fun LearningActivityCardContent(
    palette: LorretecSemanticColors,
    stats: LearningStats,
    summaryLabel: String?,
    onShowDetails: (() -> Unit)?,
    selectedPeriod: String,
    onSelectPeriod: (String) -> Unit,
    selectedDay: String?,
    onSelectDay: (String?) -> Unit,
    selectedWeek: String?,
    onSelectWeek: (String?) -> Unit,
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("学习活动", color = palette.ink, style = HomeDesign.sectionTitle)
                // The default subtitle uses the number of heatmap entries as the day span,
                // followed by the current streak.
                Text(summaryLabel ?: "近 ${stats.heatmap.size} 天 · 连续 ${stats.streak} 天", color = palette.muted, fontSize = 11.5.sp)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the "weekly" value is tested below, so "daily" or any other value shows the
                // heatmap branch.
                FilterChip(selectedPeriod == "daily", { onSelectPeriod("daily") }, { Text("按日") })
                FilterChip(selectedPeriod == "weekly", { onSelectPeriod("weekly") }, { Text("按周") })
            }
        }
        if (selectedPeriod == "weekly") {
            // Bars scale against the busiest week, with the maximum floored at 1 and set to 1 for
            // an empty list; for example, weekly uniques of 10 and 40 give most 40, and the first
            // bar fills 0.25.
            val most = stats.weekly.maxOfOrNull { it.unique }?.coerceAtLeast(1) ?: 1
            stats.weekly.forEach { week ->
                Column(
                    Modifier.fillMaxWidth().clickable { onSelectWeek(week.startDate.takeIf { it != selectedWeek }) },
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text("${week.startDate} – ${week.endDate} · ${week.unique} 词", color = palette.ink, fontSize = 12.sp)
                    LorretecAnimatedProgress(progress = week.unique.toFloat() / most, height = 6.dp, color = palette.cobalt)
                    // The attempts, active days and retention line appears only under the week
                    // whose startDate matches the selection.
                    if (week.startDate == selectedWeek) {
                        Text("练习 ${week.attempts} 次 · 活跃 ${week.activeDays} 天 · 记住率 ${week.retention}%", color = palette.muted, fontSize = 11.5.sp)
                    }
                }
            }
            // Checked after the loop, so an empty list draws no bars and only this message.
            if (stats.weekly.isEmpty()) Text("暂无每周记录", color = palette.muted, style = HomeDesign.caption)
        } else {
            // Same scaling as the weekly bars, floored at 1 so an all-zero heatmap does not divide
            // by zero.
            val most = stats.heatmap.maxOfOrNull { it.unique }?.coerceAtLeast(1) ?: 1
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Cell alpha is 0.25 + 0.75 × unique / most in float arithmetic; with most 20, a
                // day with 5 gives 0.4375, and the busiest day reaches 1.0. A selected cell gets a
                // 1.5.dp ink border, and taps toggle the day the same way as the weeks.
                stats.heatmap.forEach { day ->
                    // Deeper cells for busier days; an empty day keeps the subtle surface.
                    Box(
                        Modifier
                            .size(16.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(if (day.unique == 0) palette.surfaceSubtle else palette.emerald.copy(alpha = 0.25f + 0.75f * day.unique / most))
                            .border(if (day.date == selectedDay) 1.5.dp else 0.dp, palette.ink, RoundedCornerShape(4.dp))
                            .clickable { onSelectDay(day.date.takeIf { it != selectedDay }) },
                    )
                }
            }
            // The details line appears only if the stored date is still in the heatmap; a
            // selection that no longer matches any day shows nothing.
            stats.heatmap.firstOrNull { it.date == selectedDay }?.let { day ->
                Text("${day.date} · 学习 ${day.unique} 词 · 练习 ${day.attempts} 次 · 记住率 ${day.retention}%", color = palette.muted, fontSize = 11.5.sp)
            }
            if (stats.heatmap.isEmpty()) Text("暂无每日记录", color = palette.muted, style = HomeDesign.caption)
        }
        // The details button exists only when the caller supplies a callback.
        if (onShowDetails != null) TextButton(onClick = onShowDetails) { Text("查看详情") }
    }
}

/** Labels review times by day: today, yesterday, else the month and day (with the year when it differs). */
internal object ReviewTimeline {
    /**
     * Both instants are turned into local dates in the system default zone and compared as
     * calendar days, not as 24-hour spans. A review at 23:50 and a now of 00:10 the next day gives
     * the yesterday label, even though only twenty minutes passed. now defaults to the current
     * clock and can be passed in.
     */
    fun dateGroupLabel(at: Long, now: Long = System.currentTimeMillis()): String {
        val zone = ZoneId.systemDefault()
        val day = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        return when {
            day == today -> "今天"
            // minusDays rolls across month and year ends, so the first day of a year still treats
            // the last day of the previous year as yesterday.
            day == today.minusDays(1) -> "昨天"
            day.year == today.year -> "${day.monthValue}月${day.dayOfMonth}日"
            else -> "${day.year}年${day.monthValue}月${day.dayOfMonth}日"
        }
    }
}

/**
 * Shows four headline figures (learned, mature, attempts and retention) as equal-width bordered
 * tiles, each value in its own accent color.
 */
@Composable
fun StatsKpiGrid(stats: LearningStats) {
    val palette = LorretecPalette.current
    val items = listOf(
        Triple("累计已学词", stats.learned.toString(), palette.cobalt),
        Triple("深层成熟词", stats.mature.toString(), palette.emerald),
        Triple("累计复习次数", stats.attempts.toString(), palette.ink),
        Triple("综合记住率", "${stats.retention}%", palette.amber)
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // chunked(2) splits the four tiles into two rows of two, and weight(1f) gives each tile
        // half the row.
        items.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { (label, value, accent) ->
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .border(1.dp, palette.line, RoundedCornerShape(18.dp)),
                        shape = RoundedCornerShape(18.dp),
                        color = palette.surface
                    ) {
                        Column(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(label, color = palette.muted, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                            Text(value, color = accent, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
            }
        }
    }
}

// Learning insights card: a heading and two rows of metric tiles.
@Composable
fun LearningInsightsCard(stats: LearningStats) {
    val palette = LorretecPalette.current
    val insights = stats.insights
    // A positive or negative difference between this week's and last week's unique counts chooses
    // the trend wording below.
    val delta = insights.thisWeekUnique - insights.lastWeekUnique
    // Two empty weeks read as not yet started, and a positive delta gets an explicit plus sign. A
    // negative delta already carries its minus from Int formatting, so this week 12 and last week
    // 15 gives -3. This week 0 and last week 5 reaches the negative case, not the not-started
    // case.
    val trendText = when {
        insights.lastWeekUnique == 0 && insights.thisWeekUnique == 0 -> "本周待开启"
        delta > 0 -> "较上周 +$delta 词"
        delta < 0 -> "较上周 $delta 词"
        else -> "与上周持平"
    }
    // A best day is reported only when its count is positive and its date is not blank. The date
    // is split on dashes, month and day are parsed as ints to drop leading zeros, non-numeric
    // parts stay as text, and a date with fewer than three parts is shown unchanged.
    val bestDayText = if (insights.bestDayUnique > 0 && insights.bestDayDate.isNotBlank()) {
        val parts = insights.bestDayDate.split("-")
        val shortDate = if (parts.size >= 3) {
            "${parts[1].toIntOrNull() ?: parts[1]}月${parts[2].toIntOrNull() ?: parts[2]}日"
        } else {
            insights.bestDayDate
        }
        "${insights.bestDayUnique} 词 · $shortDate"
    } else {
        "暂无纪录"
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, palette.line, RoundedCornerShape(20.dp)),
        shape = RoundedCornerShape(20.dp),
        color = palette.surface
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "学习节奏与里程碑",
                    color = palette.ink,
                    style = HomeDesign.sectionTitle
                )
                Text(
                    "近期投入趋势与个人最佳表现",
                    color = palette.muted,
                    fontSize = 11.5.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The first row pairs 30-day activity with the streak, and this week's count with
                // the trend; weight(1f) splits each row evenly.
                InsightMetricTile(
                    title = "近 30 天活跃",
                    value = "${insights.activeDays30} / 30 天",
                    subtitle = "连续打卡 ${stats.streak} 天",
                    color = palette.cobalt,
                    modifier = Modifier.weight(1f)
                )
                InsightMetricTile(
                    title = "本周已学",
                    value = "${insights.thisWeekUnique} 词",
                    subtitle = trendText,
                    color = palette.emerald,
                    modifier = Modifier.weight(1f)
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                InsightMetricTile(
                    title = "近 7 天日均",
                    value = "${insights.avgDaily7} 词/天",
                    subtitle = "近 7 天共 ${insights.weekSum7} 词",
                    color = palette.ink,
                    modifier = Modifier.weight(1f)
                )
                // Without a positive record the value is a dash, and the subtitle carries the
                // no-record wording from bestDayText.
                InsightMetricTile(
                    title = "单日最高纪录",
                    value = if (insights.bestDayUnique > 0) "${insights.bestDayUnique} 词" else "—",
                    subtitle = bestDayText,
                    color = palette.amber,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

// Small tile with a title, a highlighted value and a muted caption on a subtle surface.
@Composable
private fun InsightMetricTile(title: String, value: String, subtitle: String, color: Color, modifier: Modifier = Modifier) {
    val p = LorretecPalette.current
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(p.surfaceSubtle)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(title, color = p.muted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        // Value and subtitle are held to one line with an ellipsis, so long text in a narrow
        // half-width tile is cut off instead of wrapping.
        Text(
            value,
            color = color,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            subtitle,
            color = p.muted,
            fontSize = 10.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Deck progress list card: a surface holding a summary header and one
// animated progress row per deck.
@Composable
fun DeckProgressListCard(stats: LearningStats) {
    val palette = LorretecPalette.current
    Surface(
        modifier = Modifier.fillMaxWidth()
            .border(1.dp, palette.line, RoundedCornerShape(20.dp)),
        shape = RoundedCornerShape(20.dp),
        color = palette.surface,
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The denominator is the larger of the reported deck total and the rows
                    // listed, so it never falls below what is shown. With totalDecks 12 and 5
                    // rows, the header reads out of 12 and adds a note that the first 5 are shown.
                    val totalLocalDecks = maxOf(stats.insights.totalDecks, stats.deckProgress.size)
                    val coverage = if (totalLocalDecks > stats.deckProgress.size) " · 展示前 ${stats.deckProgress.size} 本" else ""
                    Text("各词书学习进度", color = palette.ink, style = HomeDesign.sectionTitle)
                    Text("已学习 ${stats.insights.learnedDecks} / $totalLocalDecks 本词书$coverage", color = palette.muted, fontSize = 11.5.sp)
                }
            }
            // The text percent uses integer division and truncates, so 7 of 30 reads 23%; a total
            // of 0 gives 0. The percent is not capped, while the bar fraction is clamped to 0..1,
            // so learned above total shows over 100% on a full bar.
            stats.deckProgress.forEach { deck ->
                val completionPercent = if (deck.total > 0) deck.learned * 100 / deck.total else 0
                val progress = if (deck.total > 0) {
                    (deck.learned.toFloat() / deck.total.toFloat()).coerceIn(0f, 1f)
                } else {
                    0f
                }
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            deck.name,
                            modifier = Modifier.weight(1f),
                            color = palette.ink,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("${deck.learned} / ${deck.total} ($completionPercent%)", color = palette.muted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // A deck at or above 100% switches its bar from cobalt to emerald.
                    LorretecAnimatedProgress(
                        progress = progress,
                        height = 6.dp,
                        color = if (completionPercent >= 100) palette.emerald else palette.cobalt,
                    )
                }
            }
        }
    }
}

// Small helpers that write a text value into a state holder for the goal and learning activity screens.

private fun setGoalSettingsValue(state: MutableState<String>, next: String) {
    state.value = next
}

private fun setLearningActivityFirstValue(state: MutableState<String>, next: String) {
    state.value = next
}

private fun setLearningActivitySecondValue(state: MutableState<String>, next: String) {
    state.value = next
}

private fun setLearningActivityThirdValue(state: MutableState<String>, next: String) {
    state.value = next
}

// Daily goal entry point: a button (or a caller-supplied trigger) that opens a dialog for editing the goal.
@Composable
fun GoalSettings(state: LibraryUiState, vm: LibraryViewModel, compact: Boolean = false, trigger: (@Composable (onOpen: () -> Unit, enabled: Boolean) -> Unit)? = null) {
  // Plain remember keeps the open flag across recompositions; it is not saveable like the activity
  // card's period.
  var open by remember { mutableStateOf(false) }
  // A caller-supplied trigger receives the open action and an enabled flag that is false while
  // loading or offline; otherwise a built-in text button uses the same rule.
  if (trigger != null) {
    trigger({ open = true }, !state.loading && !state.offline)
  } else {
    TextButton({ open = true }, enabled = !state.loading && !state.offline) { Text(if (compact) "调整目标" else "每日目标 · ${state.goal} 张") }
  }
  if (open) {
    // The input sits inside the open branch, so it leaves the composition when the dialog closes;
    // each opening starts again from the current goal, and it is also reset if state.goal changes
    // while open.
    var input by remember(state.goal) { mutableStateOf(state.goal.toString()) }
    // Empty or non-numeric text parses to null, which disables saving and marks the field as an
    // error.
    val parsed = input.toIntOrNull()
    // Save is enabled only for 1..100 when no load is running, so parsed!! runs only with a valid
    // number; the dialog closes before vm.setGoal is called.
    AlertDialog(onDismissRequest = { open = false },
      confirmButton = { TextButton({ open = false; vm.setGoal(parsed!!) }, enabled = parsed != null && parsed in 1..100 && !state.loading) { Text("保存") } },
      dismissButton = { TextButton({ open = false }) { Text("取消") } },
      title = { Text("每日目标") },
      text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("达到目标后照常继续学习，不打断，也不限制新卡。")
        // A preset chip is selected when the typed value equals it. The field below keeps digits
        // only, at most three, so 0 or 999 can still be typed; those values are flagged by isError
        // and leave Save disabled.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf(5, 10, 20, 50).forEach { n -> FilterChip(parsed == n, { input = n.toString() }, { Text("$n") }) } }
        // Keep digits only, at most three of them
        OutlinedTextField(input, { input = it.filter(Char::isDigit).take(3) }, label = { Text("自定义目标") }, isError = parsed == null || parsed !in 1..100,
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), shape = RoundedCornerShape(12.dp)) } }) }
}

// Card with the learned-word total and the three mastery stages, each with its count and progress bar.
@Composable
fun MasteryDistributionCard(stats: LearningStats) {
    val c = LorretecPalette.current
    val m = stats.mastery
    // The three stages pair a label with its count from stats.mastery and an accent color, and
    // feed the rows below in this order.
    val rows = listOf(
        Triple("初识萌芽 · 短期回想中", m.learning, c.amber),
        Triple("温习巩固 · 稳定复习期", m.reviewing, c.cobalt),
        Triple("深层扎根 · 间隔或稳定度 ≥ 7 天", m.mature, c.emerald),
    )
    // Never below the learned count, and never zero so the shares can be divided safely.
    val denom = (m.learning + m.reviewing + m.mature).coerceAtLeast(stats.learned).coerceAtLeast(1)
    Surface(
        modifier = Modifier.fillMaxWidth().border(1.dp, c.line, RoundedCornerShape(20.dp)),
        shape = RoundedCornerShape(20.dp),
        color = c.surface,
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("记忆掌握度分布", style = HomeDesign.sectionTitle, color = c.ink)
                    Text("按 FSRS 记忆稳定度实时归类", color = c.muted, fontSize = 11.5.sp)
                }
                Text("共 ${stats.learned} 词", color = c.cobalt, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // When the mastery breakdown is not available, only a summary line with the learned
            // and mature totals is shown in place of the three bars.
            if (!m.available) {
                Text(
                    "已学 ${stats.learned} 词（含深层成熟 ${stats.mature} 词），升级服务端后可查看完整三阶段分布。",
                    color = c.muted,
                    style = HomeDesign.caption,
                )
            } else {
                rows.forEach { (label, count, color) ->
                    val pct = if (stats.learned > 0) (count * 100 / denom) else 0
                    val fraction = if (stats.learned > 0) (count.toFloat() / denom.toFloat()).coerceIn(0f, 1f) else 0f
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(label, color = c.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
                            Text(
                                "$count 词 ($pct%)",
                                color = color,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // The bar uses the same denominator as the percent text, clamped to 0..1,
                        // and takes the stage's color.
                        LorretecAnimatedProgress(
                        progress = fraction,
                        height = 7.dp,
                        color = color,
                    )
                    }
                }
            }
        }
    }
}
