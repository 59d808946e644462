/*
 * Renders a book's content-quality panel: a title, two rows of two equal-width pill cards
 * comparing coverage counts against coverage.total, and a toggle that reveals audit details. The
 * caller owns the expanded flag as a MutableState; the button flips it, and both the toggle label
 * and AnimatedVisibility read it, so they recompose together. defLabel and coverage feed both the
 * first card and AuditDetails.
 */
package com.lorretec.study

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// 词书品质面板：4 个指标卡 + 审核结论展开区块。
@Composable
internal fun CoverageColumn(
    colors: LorretecSemanticColors,
    auditExpanded: MutableState<Boolean>,
    defLabel: String,
    coverage: BookContentCoverage,
) {
    // The 16dp padding frames the whole panel, and spacedBy puts a 12dp gap between the title,
    // both card rows, the toggle and the details block.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "词书品质与资源亮点",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = colors.ink,
        )

        // Each card takes Modifier.weight(1f), so the two split the row width equally; Top
        // alignment keeps their tops level when their text wraps to different heights.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Counts are shown as given, for example definition 120 and total 150 give "120 /
            // 150".
            CoveragePillCard(
                defLabel,
                "${coverage.definition} / ${coverage.total}",
                colors.cobaltContainer,
                colors.onCobaltContainer,
                Modifier.weight(1f),
            )
            CoveragePillCard(
                "双语例句",
                "${coverage.example} / ${coverage.total}",
                colors.surfaceSubtle,
                colors.ink,
                Modifier.weight(1f),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Any pronunciation count that is not positive shows the fixed text instead of a
            // fraction; 0 of 150 shows "原文直读", while 30 shows "30 / 150".
            CoveragePillCard(
                "读音标注",
                if (coverage.pronunciation > 0) "${coverage.pronunciation} / ${coverage.total}" else "原文直读",
                colors.surfaceSubtle,
                colors.ink,
                Modifier.weight(1f),
            )
            // This card's text is fixed and does not depend on coverage.
            CoveragePillCard(
                "发音支持",
                "在线与离线朗读",
                colors.emeraldContainer,
                colors.onEmeraldContainer,
                Modifier.weight(1f),
            )
        }

        // Zero content padding removes the button's default inner padding around the label.
        TextButton(
            onClick = { auditExpanded.value = !auditExpanded.value },
            contentPadding = PaddingValues(0.dp),
        ) {
            ExpandButtonContent(colors, auditExpanded)
        }

        // The audit details are composed only while expanded, and the block animates in and out.
        AnimatedVisibility(visible = auditExpanded.value) {
            AuditDetails(colors, defLabel, coverage)
        }
    }
}

/** The expand toggle's label; it names what a tap will do. */
@Composable
private fun ExpandButtonContent(colors: LorretecSemanticColors, auditExpanded: MutableState<Boolean>) {
    // Reading auditExpanded.value here makes the label recompose whenever the flag flips.
    Text(
        if (auditExpanded.value) "收起内容核验详情 ↑" else "查看内容核验详情 ↓",
        color = colors.cobalt,
        style = HomeDesign.caption,
        fontWeight = FontWeight.Bold,
    )
}
