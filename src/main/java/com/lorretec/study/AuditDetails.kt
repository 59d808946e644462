/*
 * Renders a rounded card that shows a word book's content coverage as raw "count/total" fractions,
 * followed by a fixed note about how audio is sourced.
 */
package com.lorretec.study

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * 词书内容覆盖率说明卡片。
 *
 * Callers must be inside an AnimatedVisibilityScope, but the body never reads it, so it only limits
 * where it can be called.
 */
context(_: AnimatedVisibilityScope)
@Composable
internal fun AuditDetails(
    palette: LorretecSemanticColors,
    defLabel: String,
    coverage: BookContentCoverage,
) {
    // The clip comes before the background so the fill gets rounded corners, and the padding comes
    // after it so the padded area is filled too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(palette.surfaceSubtle)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The definition label comes from the caller, while the other labels are fixed. Definition
        // 120 of total 300 renders as "120/300". Nothing is divided, so a total of zero prints
        // "0/0".
        Text(
            text = "$defLabel ${coverage.definition}/${coverage.total} · 读音文字 ${coverage.pronunciation}/${coverage.total}",
            color = palette.ink,
            style = HomeDesign.caption,
        )
        Text(
            text = "双语例句 ${coverage.example}/${coverage.total} · 随书录音 ${coverage.audio}/${coverage.total}",
            color = palette.ink,
            style = HomeDesign.caption,
        )
        // The muted colour sets this apart from the counts. The note says the recording count
        // covers only audio bundled with the book, not speech generated on the fly.
        Text(
            text = "在线朗读使用语音服务；离线依赖设备语言包。随书录音仅统计词书自带资源，不包含即时生成语音。",
            color = palette.muted,
            style = HomeDesign.caption,
        )
    }
}
