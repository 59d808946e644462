package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class LabelText12(
    private val active: Boolean,
    private val palette: LorretecSemanticColors,
    private val label: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val foreground = if (active) palette.onCobaltContainer else palette.muted
        // The label is shown uncut with no line limit, and its padding of 10×5 dp is smaller than
        // the 12×7 dp on the book-title chips.
        Text(
            text = label,
            color = foreground,
            style = HomeDesign.caption,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
        )
    }
}
