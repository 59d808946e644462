/*
 * Shows a no-match message above a button that clears the search query, stacked in a column inside
 * a lazy list item.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun LazyItemScope.HomeScreenEmptyResultItem(
    palette: LorretecSemanticColors,
    queryState: MutableState<String>,
) {
    Column {
        Text("没有找到匹配的词书", color = palette.muted, style = HomeDesign.body)
        // Resetting the shared query to empty updates whatever reads that state.
        TextButton(onClick = { queryState.value = "" }) {
            Text("清空搜索", fontWeight = FontWeight.SemiBold)
        }
    }
}
