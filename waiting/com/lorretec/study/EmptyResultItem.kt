package com.lorretec.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.EmptyResultItem(
    libraryQuery: MutableState<String>,
    language: MutableState<String>,
    level: MutableState<String>
) {
    // Clearing the query, language and level together means one tap leaves no filter half-reset.
    // The lambda is remembered per state trio, so recompositions reuse the same callback.
    val onReset = remember(libraryQuery, language, level) {
        {
            setLibraryQuery(libraryQuery, "")
            setLanguage(language, "")
            setLevel(level, "")
        }
    }
    NativeEmpty("没有找到这本书", "试试更短的名称，或清除搜索与语言筛选。", "重置筛选", onReset)
}
