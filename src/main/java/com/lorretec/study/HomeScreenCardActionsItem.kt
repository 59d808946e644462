/*
 * Renders a full-width row of two outlined buttons in a lazy list item: the first sets
 * customCardOpen to true, the second calls openApkg, and one enabled flag governs both.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.HomeScreenCardActionsItem(
    customCardOpen: MutableState<Boolean>,
    enabled: Boolean,
    openApkg: () -> Unit,
) {
    // Both buttons take weight(1f), so after the 10 dp gap they split the row width evenly
    // whatever their label lengths; Alignment.Top lines up their tops if one label wraps.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This only ever sets the flag to true; nothing here resets it.
        ProductOutlineButton(
            onClick = { customCardOpen.value = true },
            modifier = Modifier.weight(1f),
            enabled = enabled,
        ) {
            Text("建议你要认识的常用词汇")
        }
        ProductOutlineButton(
            onClick = openApkg,
            modifier = Modifier.weight(1f),
            enabled = enabled,
        ) {
            Text("导入牌库")
        }
    }
}
