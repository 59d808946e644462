/*
 * Builds a learning-journey view from a LearningStats value: a header card with level, three
 * counters and progress toward the next unreached stage; a canvas route map with five nodes plus a
 * row of tappable stage chips; a detail card for the selected stage; and a tappable milestone
 * list. Everything is driven by stats.journey, whose entries are read for reached, required and
 * name. Two derived values tie the blocks together: the current stage index, which is the last
 * reached entry, and a saveable selected index. Both the chips and the milestone rows write the
 * selected index, and the map halo, chip styling and detail card read it. JourneyMetricBox,
 * journeyLevel and JourneyIcons supply the counter tiles, the level number and the status icons.
 */
package com.lorretec.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Display text for each stage by position: a stage code, a title and a one-sentence description.
 * It has five entries, matching the five route nodes on the map. The detail card falls back to a
 * generic triple for any journey index past the end of this list.
 */
private val JOURNEY_META = listOf(
    Triple("STAGE 01", "初识之森 · 破土微光", "迈出第一步，建立最初的词汇印象与回想习惯。"),
    Triple("STAGE 02", "沁润溪畔 · 汲取之境", "根系深入土壤，初步建立 FSRS 间隔复习节律。"),
    Triple("STAGE 03", "向阳山腰 · 舒展新叶", "词汇量稳步攀升，短时记忆开始向长时记忆转化。"),
    Triple("STAGE 04", "晴空林冠 · 枝繁叶茂", "高频核心词已形成网络，阅读与听辨更加从容。"),
    Triple("STAGE 05", "拾忆峰顶 · 万木成林", "深度扎根的长期记忆生态已经建立，继续拓展边界。")
)

/**
 * The only state this composable owns is the selected stage index; everything else is recomputed
 * from stats on each recomposition. The layout is one column of four blocks and a closing note,
 * spaced 16dp apart.
 */
@Composable
fun CoreJourney(stats: LearningStats) {
    // Theme colors for every block. Emerald, cobalt, muted and line are chosen by stage status
    // rather than by stage, so the same color means the same state across map, chips, detail card
    // and list.
    val palette = LorretecPalette.current
    // Contrast color for content drawn on a filled cobalt or emerald shape: the current node's
    // center dot and the number inside a reached or current milestone badge.
    val onCurrentStage = MaterialTheme.colorScheme.onPrimary
    // The last reached entry counts as the current stage, whatever the flags of earlier entries.
    // indexOfLast returns -1 when nothing is reached, and coerceAtLeast(0) turns that into 0, so
    // the first stage is treated as current even then. Example: reached flags true, true, false,
    // false, false give 1. The remember is keyed on stats.journey, so the index is recomputed only
    // when that list changes.
    val currentStageIdx = remember(stats.journey) { stats.journey.indexOfLast { it.reached }.coerceAtLeast(0) }
    // Selection starts on the current stage and survives configuration changes. Because
    // currentStageIdx is the key, the saved value is dropped and reset to the new current stage
    // whenever progress moves the current index.
    var selectedIdx by rememberSaveable(currentStageIdx) { mutableIntStateOf(currentStageIdx) }
    // First unreached stage, used as the progress target in the header. It is null when every
    // entry is reached, which switches the header to the completion message.
    val next = stats.journey.firstOrNull { !it.reached }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Header card with metrics
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, palette.line, RoundedCornerShape(22.dp)),
            shape = RoundedCornerShape(22.dp),
            color = palette.surface,
        ) {
            // The gradient is applied before the padding, so it fills the card edge to edge while
            // the content is inset by 18dp.
            Column(
                modifier = Modifier
                    .background(Brush.linearGradient(listOf(palette.heroStart, palette.heroEnd)))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Status row: a fixed pill label on the left and the level pill on the right,
                // pushed apart by SpaceBetween.
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = palette.emeraldContainer,
                        border = BorderStroke(1.dp, palette.emerald.copy(alpha = 0.35f)),
                    ) {
                        Text(
                            text = "当前成长阶段",
                            color = palette.emerald,
                            style = HomeDesign.caption,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        )
                    }
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = palette.amberContainer,
                    ) {
                        // Shows journeyLevel, the count of reached stages with a floor of 1, so a
                        // learner with nothing reached still sees Lv.1.
                        Text(
                            text = "Lv.${journeyLevel(stats)}",
                            color = palette.amber,
                            fontWeight = FontWeight.Bold,
                            style = HomeDesign.caption,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        )
                    }
                }

                // Three equal-width counters. Each gets weight(1f), so the row splits evenly
                // whatever the length of the numbers.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    JourneyMetricBox(
                        label = "已点亮词汇",
                        value = "${stats.learned} 词",
                        color = palette.cobalt,
                        modifier = Modifier.weight(1f),
                    )
                    JourneyMetricBox(
                        label = "连续打卡",
                        value = "${stats.streak} 天",
                        color = palette.emerald,
                        modifier = Modifier.weight(1f),
                    )
                    JourneyMetricBox(
                        label = "累计练习",
                        value = "${stats.attempts} 次",
                        color = palette.ink,
                        modifier = Modifier.weight(1f),
                    )
                }

                // The progress block appears only while some stage is still unreached.
                if (next != null) {
                    // Cards still needed for the next stage, floored at 0. Example: learned 120
                    // and required 200 give 80.
                    val remain = (next.required - stats.learned).coerceAtLeast(0)
                    // Percent toward the next stage, truncated by toInt and clamped to 0..100.
                    // coerceAtLeast(1) keeps a required value of 0 from dividing by zero. Example:
                    // 120 / 200 * 100 = 60.0, shown as 60%.
                    val pct = (stats.learned.toFloat() / next.required.coerceAtLeast(1) * 100).toInt().coerceIn(0, 100)
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(
                                text = "下一站 · ${next.name}",
                                color = palette.ink,
                                fontWeight = FontWeight.Bold,
                                style = HomeDesign.caption,
                            )
                            Text(
                                text = "再练习 ${remain} 张不同卡片 ($pct%)",
                                color = palette.emerald,
                                fontWeight = FontWeight.Bold,
                                style = HomeDesign.caption,
                            )
                        }
                        // Same ratio as pct, but passed as an unrounded fraction, with the same
                        // zero guard on required.
                        LorretecAnimatedProgress(
                            progress = stats.learned.toFloat() / next.required.coerceAtLeast(1),
                            height = 6.dp,
                            color = palette.emerald,
                        )
                    }
                } else {
                    // Completion message. It names five stages, which matches the five route nodes
                    // rather than a count of stats.journey.
                    Text(
                        text = "🎉 全部 5 个成长阶段均已点亮，继续拓展你的记忆森林！",
                        color = palette.emerald,
                        fontWeight = FontWeight.Bold,
                        style = HomeDesign.caption,
                    )
                }
            }
        }

        // Route timeline card (interactive)
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, palette.line, RoundedCornerShape(22.dp)),
            shape = RoundedCornerShape(22.dp),
            color = palette.surface,
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text = "探索地形路线",
                        color = palette.ink,
                        fontWeight = FontWeight.Bold,
                        style = HomeDesign.bookTitle,
                    )
                    Text(
                        text = "点击节点查看阶段详情",
                        color = palette.muted,
                        style = HomeDesign.caption,
                    )
                }

                // The map area has a fixed 150dp height. The canvas inside scales every coordinate
                // by its measured width and height, so node positions are fractions of this box.
                // The clip also cuts off anything the canvas draws past the rounded edges.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    palette.emeraldContainer,
                                    palette.cobaltContainer,
                                ),
                            ),
                        )
                        .border(1.dp, palette.emerald.copy(alpha = 0.22f), RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    val journey = stats.journey
                    // Draw order sets the layering: decorative arcs first, then the full dashed
                    // route, then the solid completed part, then the nodes on top, so the nodes
                    // cover the path ends.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val w = size.width
                        val h = size.height
                        // Background contour hills (decorative)
                        for (i in 0..2) {
                            // Three upper half-ovals of the same size, each shifted 12% of the
                            // width right and 15% of the height down from the one before.
                            // startAngle 180 with sweep 180 traces the top half. Example: for i =
                            // 2 the top-left is at (0.29w, 0.55h), so the oval spans to 1.14w and
                            // is cut by the parent's clip.
                            drawArc(
                                color = palette.emerald.copy(alpha = 0.08f),
                                startAngle = 180f,
                                sweepAngle = 180f,
                                useCenter = false,
                                topLeft = Offset(w * (0.05f + 0.12f * i), h * (0.25f + 0.15f * i)),
                                size = Size(w * 0.85f, h * 0.9f),
                                style = Stroke(width = 1.2.dp.toPx()),
                            )
                        }
                        // Winding path
                        val points = listOf(
                            Offset(w * 0.10f, h * 0.78f),
                            Offset(w * 0.30f, h * 0.56f),
                            Offset(w * 0.52f, h * 0.62f),
                            Offset(w * 0.73f, h * 0.38f),
                            Offset(w * 0.90f, h * 0.22f),
                        )
                        // Node positions are five fixed fractions of width and height, climbing
                        // from left to right. Each segment is a cubic curve whose two control
                        // points share the x midpoint between its ends and keep the y of the start
                        // and of the end, so the curve leaves and enters each node horizontally.
                        // Example: nodes at (0.10w, 0.78h) and (0.30w, 0.56h) give mx = 0.20w and
                        // controls (0.20w, 0.78h) and (0.20w, 0.56h).
                        val path = Path().apply {
                            moveTo(points.first().x, points.first().y)
                            // Runs lastIndex times, one segment per adjacent pair: four segments
                            // for five points.
                            for (k in 0 until points.lastIndex) {
                                val p1 = points[k]
                                val p2 = points[k + 1]
                                val mx = (p1.x + p2.x) / 2f
                                cubicTo(mx, p1.y, mx, p2.y, p2.x, p2.y)
                            }
                        }
                        // The whole route as a faint dashed line. Dash and gap lengths are raw
                        // pixels, 12 on and 10 off, so unlike the dp stroke width they do not
                        // scale with screen density.
                        drawPath(
                            path = path,
                            color = palette.muted.copy(alpha = 0.32f),
                            style = Stroke(
                                width = 3.dp.toPx(),
                                cap = StrokeCap.Round,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 10f)),
                            ),
                        )
                        // Completed segments
                        if (currentStageIdx > 0) {
                            // Completed route: the first currentStageIdx segments, built with the
                            // same curve formula so it lies exactly on the dashed path. Example:
                            // current index 2 draws segments 0-1 and 1-2, ending on the third
                            // node. The cap at lastIndex keeps k + 1 inside the five points when
                            // the journey has more than five entries. At index 0 nothing is drawn,
                            // because no segment is complete.
                            val donePath = Path().apply {
                                moveTo(points.first().x, points.first().y)
                                for (k in 0 until (currentStageIdx.coerceAtMost(points.lastIndex))) {
                                    val p1 = points[k]
                                    val p2 = points[k + 1]
                                    val mx = (p1.x + p2.x) / 2f
                                    cubicTo(mx, p1.y, mx, p2.y, p2.x, p2.y)
                                }
                            }
                            // Drawn 1dp wider than the dashed line, so it fully covers the dashes
                            // where the two overlap.
                            drawPath(
                                path = donePath,
                                color = palette.emerald,
                                style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round),
                            )
                        }
                        // Stage nodes
                        points.forEachIndexed { idx, p ->
                            val reached = journey.getOrNull(idx)?.reached == true
                            // Nodes come from the five fixed points, not from stats.journey.
                            // getOrNull treats a missing journey entry as unreached, so a shorter
                            // journey still draws all five nodes.
                            val isCurrent = idx == currentStageIdx
                            val isSelected = idx == selectedIdx
                            // Halo behind the node for the current or the selected stage. When
                            // both hold, the current color, cobalt, wins.
                            if (isCurrent || isSelected) {
                                drawCircle(
                                    color = (if (isCurrent) palette.cobalt else palette.emerald).copy(alpha = 0.22f),
                                    radius = 16.dp.toPx(),
                                    center = p,
                                )
                            }
                            // The node body takes its color by priority: current, then reached,
                            // then not reached. An unreached node uses the surface color, so it
                            // reads as a blank disc over the gradient.
                            drawCircle(
                                color = when {
                                    isCurrent -> palette.cobalt
                                    reached -> palette.emerald
                                    else -> palette.surface
                                },
                                radius = 10.dp.toPx(),
                                center = p,
                            )
                            // The center dot is drawn last, at 4dp over the 10dp body, and the
                            // same priority order picks its contrast color.
                            drawCircle(
                                color = when {
                                    isCurrent -> onCurrentStage
                                    reached -> palette.canvas
                                    else -> palette.muted
                                },
                                radius = 4.dp.toPx(),
                                center = p,
                            )
                        }
                    }
                }

                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // One chip per journey entry, each with weight(1f). Unlike the map, this row
                    // is not limited to five, so chips match map nodes one to one only when the
                    // journey has five entries.
                    stats.journey.forEachIndexed { idx, stage ->
                        val isSelected = idx == selectedIdx
                        val isCurrent = idx == currentStageIdx
                        // Tapping a chip only changes selectedIdx. That recomposes the map halo,
                        // the chip styling and the detail card below.
                        Surface(
                            onClick = { selectedIdx = idx },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp),
                            color = when {
                                // Fill and border are chosen by priority: selected, then reached,
                                // then default. Being current does not change the chip's frame,
                                // only its status text.
                                isSelected -> palette.cobaltContainer
                                stage.reached -> palette.emeraldContainer.copy(alpha = 0.6f)
                                else -> palette.surfaceSubtle
                            },
                            border = BorderStroke(
                                width = if (isSelected) 1.5.dp else 1.dp,
                                color = when {
                                    isSelected -> palette.cobalt
                                    stage.reached -> palette.emerald.copy(alpha = 0.4f)
                                    else -> palette.line
                                },
                            ),
                        ) {
                            Column(
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    text = "S${idx + 1}",
                                    style = HomeDesign.caption,
                                    fontWeight = FontWeight.Bold,
                                    color = when {
                                        isSelected -> palette.cobalt
                                        stage.reached -> palette.emerald
                                        else -> palette.muted
                                    },
                                )
                                Icon(
                                    imageVector = if (stage.reached) JourneyIcons.CheckCircle else JourneyIcons.Psychology,
                                    contentDescription = null,
                                    tint = when {
                                        isSelected -> palette.cobalt
                                        stage.reached -> palette.emerald
                                        else -> palette.muted
                                    },
                                    modifier = Modifier.size(13.dp),
                                )
                                // Status text is chosen by priority: current, then reached, then
                                // locked. The current chip therefore reads as in progress even
                                // when its entry is reached.
                                Text(
                                    text = if (isCurrent) "探索中" else if (stage.reached) "已解锁" else "未解锁",
                                    style = HomeDesign.caption,
                                    fontWeight = FontWeight.Bold,
                                    color = if (isSelected) palette.cobalt else palette.muted,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        }

        // Selected stage detail card
        stats.journey.getOrNull(selectedIdx)?.let { stage ->
            val meta = JOURNEY_META.getOrElse(selectedIdx) { Triple("STAGE", stage.name, "") }
            // The card is shown only when selectedIdx names an existing journey entry. meta,
            // fetched just above, comes from JOURNEY_META by the same index; past its end it falls
            // back to a generic code, the entry's own name and an empty description.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, palette.line, RoundedCornerShape(20.dp)),
                shape = RoundedCornerShape(20.dp),
                color = palette.surface,
            ) {
                Row(
                    Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The icon tile, its icon and tint, the badge circle and the badge text all
                    // pick status in the same order: selected is current, then reached, then
                    // locked. Keep these when-blocks in step if one of them changes.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                when {
                                    selectedIdx == currentStageIdx -> palette.cobaltContainer
                                    stage.reached -> palette.emeraldContainer
                                    else -> palette.surfaceSubtle
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The compass icon marks the current stage, the book icon a reached one,
                        // and an outlined circle a locked one.
                        Icon(
                            imageVector = when {
                                selectedIdx == currentStageIdx -> JourneyIcons.Explore
                                stage.reached -> JourneyIcons.OpenBook
                                else -> JourneyIcons.Circle
                            },
                            contentDescription = null,
                            tint = when {
                                selectedIdx == currentStageIdx -> palette.cobalt
                                stage.reached -> palette.emerald
                                else -> palette.muted
                            },
                            modifier = Modifier.size(17.dp),
                        )
                    }
                    // The text column takes the remaining width between the icon tile and the
                    // badge through weight(1f).
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(
                            text = meta.first,
                            style = HomeDesign.caption,
                            color = palette.muted,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = meta.second,
                            color = palette.ink,
                            fontWeight = FontWeight.Bold,
                            style = HomeDesign.bookTitle,
                        )
                        Text(
                            text = meta.third,
                            color = palette.muted,
                            style = HomeDesign.caption,
                        )
                        // The unlock threshold comes straight from the entry. It is the same
                        // required field the header divides learned by for the next stage.
                        Text(
                            text = "解锁要求 ${stage.required} 张不同卡片",
                            color = palette.emerald,
                            fontWeight = FontWeight.Bold,
                            style = HomeDesign.caption,
                        )
                    }
                    // Round status badge at a fixed 58dp, with its text centered both ways.
                    Surface(
                        shape = CircleShape,
                        color = when {
                            selectedIdx == currentStageIdx -> palette.cobaltContainer
                            stage.reached -> palette.emeraldContainer
                            else -> palette.surfaceSubtle
                        },
                    ) {
                        Column(
                            modifier = Modifier
                                .size(58.dp)
                                .padding(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text(
                                text = when {
                                    selectedIdx == currentStageIdx -> "探索"
                                    stage.reached -> "点亮"
                                    else -> "待解"
                                },
                                fontWeight = FontWeight.ExtraBold,
                                style = HomeDesign.caption,
                                color = when {
                                    selectedIdx == currentStageIdx -> palette.cobalt
                                    stage.reached -> palette.emerald
                                    else -> palette.muted
                                },
                                textAlign = TextAlign.Center,
                                lineHeight = 14.sp,
                            )
                        }
                    }
                }
            }
        }

        // Milestone checklist
        Text(
            text = "学习足迹里程碑",
            color = palette.ink,
            style = HomeDesign.sectionTitle,
        )
        // The milestone list repeats every journey entry as a full-width row. Tapping a row also
        // sets selectedIdx, so it drives the same detail card, chip highlight and map halo as the
        // chips do.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            stats.journey.forEachIndexed { idx, stage ->
                val isCurrent = idx == currentStageIdx
                // Modifier order matters here: the border is drawn first, then clip bounds the
                // click ripple to the rounded shape, and only then is clickable added.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(
                            1.dp,
                            if (isCurrent) palette.cobalt.copy(alpha = 0.45f) else palette.line,
                            RoundedCornerShape(16.dp),
                        )
                        .clip(RoundedCornerShape(16.dp))
                        .clickable { selectedIdx = idx },
                    shape = RoundedCornerShape(16.dp),
                    color = palette.surface,
                ) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The number badge is filled by priority: current, then reached. Its text
                        // switches to the contrast color on either filled background and stays
                        // muted on the subtle one.
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(
                                    when {
                                        isCurrent -> palette.cobalt
                                        stage.reached -> palette.emerald
                                        else -> palette.surfaceSubtle
                                    },
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "${idx + 1}",
                                color = if (stage.reached || isCurrent) onCurrentStage else palette.muted,
                                fontWeight = FontWeight.ExtraBold,
                                style = HomeDesign.caption,
                            )
                        }
                        Column(
                            Modifier
                                .padding(horizontal = 10.dp)
                                .weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Text(
                                    text = stage.name,
                                    color = palette.ink,
                                    fontWeight = FontWeight.Bold,
                                    style = HomeDesign.bookTitle,
                                )
                                // An extra in-progress tag marks the current row; when no stage is
                                // reached, this is the first row.
                                if (isCurrent) {
                                    Surface(
                                        shape = CircleShape,
                                        color = palette.cobaltContainer,
                                    ) {
                                        Text(
                                            "进行中",
                                            color = palette.cobalt,
                                            fontWeight = FontWeight.Bold,
                                            style = HomeDesign.caption,
                                            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                                        )
                                    }
                                }
                            }
                            Text(
                                text = "解锁要求 ${stage.required} 张不同卡片",
                                color = palette.muted,
                                style = HomeDesign.caption,
                            )
                        }
                        // The trailing icon checks reached before current, unlike the other status
                        // blocks. A reached current stage gets the emerald check. The cobalt tint
                        // appears only on an unreached current row, which happens when nothing is
                        // reached and index 0 is current by default.
                        Icon(
                            imageVector = if (stage.reached) JourneyIcons.CheckCircle else JourneyIcons.Cancel,
                            contentDescription = null,
                            tint = when {
                                stage.reached -> palette.emerald
                                isCurrent -> palette.cobalt
                                else -> palette.line
                            },
                            modifier = Modifier.size(21.dp),
                        )
                    }
                }
            }
        }
        // Closing note that the growth values record effort spent rather than mastery.
        Text(
            text = "成长值记录投入，不代表掌握程度。",
            color = palette.muted,
            style = HomeDesign.caption,
        )
    }
}

/**
 * Label-over-value tile for the header counters. The caller's modifier is extended rather than
 * replaced, so the weight passed from the header row still applies.
 */
@Composable
private fun JourneyMetricBox(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val palette = LorretecPalette.current
    // Clip comes before background, so the chip fill follows the 12dp corners. Padding comes last,
    // so it insets the text and not the fill.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(palette.heroChipBg)
            .border(1.dp, palette.heroChipBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Both texts are limited to one line, so a long label or number is cut off instead of
        // growing the tile and unbalancing the three equal columns.
        Text(
            text = label,
            color = palette.heroMuted,
            fontSize = 11.sp,
            maxLines = 1,
        )
        Text(
            text = value,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
        )
    }
}

/** Growth level shown in the header: the number of stages reached, at least 1. */
internal fun journeyLevel(stats: LearningStats): Int = stats.journey.count { it.reached }.coerceAtLeast(1)

/** Icons of the journey's stage chips, detail badge and milestone rows. */
internal object JourneyIcons {
    // Each value aliases a Material icon. CheckCircle marks reached stages in chips and milestone
    // rows, and Psychology marks unreached chips. Explore, OpenBook and Circle mark the three
    // detail-tile states, and Cancel marks unreached milestone rows.
    val CheckCircle = Icons.Filled.CheckCircle
    val Psychology = Icons.Filled.Psychology
    val Explore = Icons.Filled.Explore
    val OpenBook = Icons.AutoMirrored.Filled.MenuBook
    val Circle = Icons.Outlined.Circle
    val Cancel = Icons.Filled.Cancel
}
