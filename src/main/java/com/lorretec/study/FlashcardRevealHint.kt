/*
 * Shows a full-width rounded hint panel with one centred, muted line that tells the user how to
 * reveal the answer; the wording depends on the studying flag.
 */
package com.lorretec.study

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Content of the AnimatedVisibility block; the scope itself is not used.
@Composable
internal fun AnimatedVisibilityScope.FlashcardRevealHint(palette: LorretecSemanticColors, studying: Boolean) {
    // Copying surfaceSubtle at alpha 0.7 makes this panel fainter than the sections in
    // FlashcardBack that use surfaceSubtle at full strength.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = palette.surfaceSubtle.copy(alpha = 0.7f),
    ) {
        // While studying, the hint asks the user to recall the meaning first and says tapping
        // anywhere on the card or the button below shows the answer, which matches
        // FlashcardContent making the card tappable only while studying; otherwise it points only
        // to the show-answer button below.
        Text(
            text = if (studying) {
                "先在脑海里回想词义，点击卡片任意处或下方按钮查看答案"
            } else {
                "点击下方「显示答案」查看释义"
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = palette.muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
