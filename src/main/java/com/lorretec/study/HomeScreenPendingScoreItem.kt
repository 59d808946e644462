/*
 * Shows a HomeMessage card about a score awaiting confirmation; its action calls
 * vm.resumePending() rather than navigating anywhere directly.
 */
package com.lorretec.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HomeScreenPendingScoreItem(
    enabled: Boolean,
    vm: LibraryViewModel
) {
    HomeMessage(
        "有一条评分待确认",
        "先核对保存结果，再继续学习。",
        "处理评分",
        enabled,
        { vm.resumePending() }
    )
}
