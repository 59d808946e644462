package com.lorretec.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The button hands the pending score back to the view model through `resumePending`.
 */
private class HomeScreenPendingScoreItem(
    private val enabled: Boolean,
    private val vm: LibraryViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        HomeMessage(
            "有一条评分待确认",
            "先核对保存结果，再继续学习。",
            "处理评分",
            enabled,
            { vm.resumePending() }
        )
    }
}
