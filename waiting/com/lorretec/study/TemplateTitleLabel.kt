package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

private class TemplateTitleLabel(
    private val palette: LorretecSemanticColors,
) : @Composable RowScope.() -> Unit {
    /**
     * The RowScope receiver lets it fill a Row content slot such as a button's.
     */
    @Composable
    override fun RowScope.invoke() {
        Text(
            text = "新增模板",
            color = palette.cobalt,
            fontWeight = FontWeight.Bold,
        )
    }
}
