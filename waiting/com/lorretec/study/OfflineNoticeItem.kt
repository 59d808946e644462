package com.lorretec.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class OfflineNoticeItem(
    private val state: LibraryUiState,
    private val enabled: Boolean,
    private val vm: LibraryViewModel,
) {
@Composable
operator fun invoke(scope: LazyItemScope) {
    // offlineCount is read on each recomposition; the action calls navigatePreferences(false).
    HomeMessage(
        "正在离线学习",
        "使用已下载的内容，${state.offlineCount} 条记录待上传。",
        "管理下载",
        enabled,
        { vm.navigatePreferences(false) },
    )
}
}
