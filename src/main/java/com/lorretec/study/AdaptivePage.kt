package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** A scrolling page whose column is centred and kept to the content width on wide screens. */
@Composable
fun AdaptivePage(content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier
                .widthIn(max = LorretecSpace.contentWidth)
                .fillMaxWidth()
                .padding(horizontal = LorretecSpace.page, vertical = LorretecSpace.gap),
            verticalArrangement = Arrangement.spacedBy(LorretecSpace.gap),
            content = content,
        )
    }
}
