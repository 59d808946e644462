/*
 * Renders one row of a staged journey list: a numbered circular dot, the stage name with a
 * caption, and a badge saying whether the stage is unlocked. CoreJourneyStageItem lays out the row
 * and hands the dot's label to StageDotContent and the badge text to StageBadgeContent. All three
 * read the same stage.reached flag, so the dot, number colour and badge agree. The caller supplies
 * isCurrent and the zero-based index.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun CoreJourneyStageItem(isCurrent: Boolean, palette: LorretecSemanticColors, stage: JourneyStage, onCurrentStage: Color, index: Int) {

    Row(modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Surface(modifier = Modifier.size(38.dp),
            shape = CircleShape,
            color = when {

                // Current is checked first, so a stage that is both current and reached gets
                // cobalt, not emerald.
                isCurrent -> palette.cobalt

                stage.reached -> palette.emerald

                else -> palette.surfaceSubtle

            }

        ) { StageDotContent(stage, isCurrent, onCurrentStage, palette, index) }
        // weight(1f) gives the text column the width left over after the fixed 38dp dot and the
        // badge, which keeps the badge at the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(text = stage.name,
                color = palette.ink,
                style = HomeDesign.bookTitle
            )
            // A required count of 0 marks the starting stage and shows the fixed start caption;
            // any other value, such as 20, is placed into the practice-count caption.
            Text(text = if (stage.required == 0) "从这里出发 · 开启第一张词卡" else "累计练习 ${stage.required} 张不同卡片", color = palette.muted, style = HomeDesign.caption)
        }
        // Pill-shaped badge showing whether the stage has been reached
        Surface(shape = RoundedCornerShape(999.dp),
            color = if (stage.reached) palette.emeraldContainer else palette.surfaceSubtle
        ) { StageBadgeContent(stage, palette) }
    }
}

/** Stage number inside the dot; light on the filled dots of current and reached stages. */
@Composable
private fun StageDotContent(stage: JourneyStage, isCurrent: Boolean, onCurrentStage: Color, palette: LorretecSemanticColors, index: Int) {
    Box(contentAlignment = Alignment.Center) {
        // The index is zero-based, so index 0 shows as 1.
        Text("${index + 1}", color = if (isCurrent || stage.reached) onCurrentStage else palette.muted, fontWeight = FontWeight.ExtraBold, style = HomeDesign.caption)
    }
}

@Composable
private fun StageBadgeContent(stage: JourneyStage, palette: LorretecSemanticColors) {
    // The label and colour depend only on stage.reached, so a current stage that is not yet
    // reached still shows the locked label.
    Text(
        if (stage.reached) "已解锁" else "未解锁",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (stage.reached) palette.onEmeraldContainer else palette.muted,
        fontWeight = FontWeight.Bold,
        style = HomeDesign.caption,
    )
}
