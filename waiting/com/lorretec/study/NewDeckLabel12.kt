package com.lorretec.study

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Class form of the add-deck chip label that can be passed as a composable lambda; the colour is
 * cobalt when active and muted otherwise.
 */
private class NewDeckLabel(
    private val active: Boolean,
    private val palette: LorretecSemanticColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "＋ 新建牌组",
            color = if (active) palette.onCobaltContainer else palette.muted,
            style = HomeDesign.caption,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp)
        )
    }
}
