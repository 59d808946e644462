/*
 * Renders one muted body-text line as a home list item, telling the user their word books appear
 * here after connecting.
 */
package com.lorretec.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HomeScreenLoadFailedItem(
    palette: LorretecSemanticColors,
) {
    Text("连接后会在这里显示你的词书。", color = palette.muted, style = HomeDesign.body)
}
