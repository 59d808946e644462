/*
 * Shows the no-results row of a lazy list, whose button clears the search query and both filters
 * at once. EmptyResultItem builds one reset callback over the three caller-owned string states. It
 * passes that callback, with fixed title, body and button text, to NativeEmpty, which stacks the
 * two texts above a text button.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.EmptyResultItem(
    libraryQuery: MutableState<String>,
    language: MutableState<String>,
    level: MutableState<String>
) {
    // Keyed on the three state objects, so recomposition reuses one lambda; it is rebuilt only
    // when a different state object is passed.
    val onReset = remember(libraryQuery, language, level) {
        {
            // Each state is overwritten with an empty string, and every composable reading it
            // recomposes.
            setLibraryQuery(libraryQuery, "")
            setLanguage(language, "")
            setLevel(level, "")
        }
    }
    NativeEmpty("没有找到这本书", "试试更短的名称，或清除搜索与语言筛选。", "重置筛选", onReset)
}

private fun setLibraryQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLanguage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLevel(state: MutableState<String>, value: String) {
    state.value = value
}

/** An empty result: what was not found, what to try, and the action that undoes the cause. */
@Composable
internal fun NativeEmpty(title: String, body: String, action: String, onAction: () -> Unit) {
    val palette = LorretecPalette.current
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = palette.ink, style = HomeDesign.bookTitle)
        Text(body, color = palette.muted, style = HomeDesign.body)
        TextButton(onClick = onAction) { NativeEmptyLabel(action) }
    }
}
