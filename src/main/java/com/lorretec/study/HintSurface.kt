/*
 * Draws a fixed hint sentence inside a rounded, tinted card whose colors all come from the palette
 * passed in.
 */
package com.lorretec.study

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.HintSurface(palette: LorretecSemanticColors) {
    // The fill is cobaltContainer at 72% opacity and the border is cobalt at 25%, so both read as
    // tints of one hue; the text uses onCobaltContainer.
    Surface(shape = RoundedCornerShape(16.dp), color = palette.cobaltContainer.copy(alpha = 0.72f), border = BorderStroke(1.dp, palette.cobalt.copy(alpha = 0.25f))) {
        Text(
            "不用装插件、不用写代码：常用的背词和制卡小工具都已经做好了，想要就开、嫌界面多随时关。",
            modifier = Modifier.padding(14.dp),
            color = palette.onCobaltContainer,
            style = HomeDesign.body
        )
    }
}
