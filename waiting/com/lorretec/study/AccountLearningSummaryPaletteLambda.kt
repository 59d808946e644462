package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Captures the palette so an instance can be called like a no-argument composable lambda.
 */
internal class AccountLearningSummaryPaletteLambda(
    private val palette: LorretecSemanticColors,
) {
    @Composable
    operator fun invoke() {
        // Text color comes from the palette given at construction.
        Text(
            text = "\u8be6\u7ec6\u8bb0\u5f55 \u2192",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = palette.onCobaltContainer,
            fontWeight = FontWeight.Bold,
            style = HomeDesign.caption,
        )
    }
}
