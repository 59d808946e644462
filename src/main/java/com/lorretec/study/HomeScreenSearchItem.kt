/*
 * Shows a single-line outlined search field in a lazy list item, bound to the caller's query
 * state: each keystroke writes the new text into query, and the field reads it back from
 * query.value on recomposition.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.HomeScreenSearchItem(
    palette: LorretecSemanticColors,
    query: MutableState<String>,
) {
    // Only the unfocused border colour is overridden, with palette.line; the focused and other
    // colours keep the Material 3 defaults.
    OutlinedTextField(
        value = query.value,
        onValueChange = { value -> query.value = value },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        textStyle = HomeDesign.body,
        placeholder = { Text("搜索词") },
        leadingIcon = { HomeScreenSearchIcon(palette) },
        colors = OutlinedTextFieldDefaults.colors(unfocusedBorderColor = palette.line),
    )
}
