/*
 * Shows an offline-study notice in a lazy list item, citing the offline count, with an action
 * calling navigatePreferences(false).
 */
package com.lorretec.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.OfflineNoticeItem(
    state: LibraryUiState,
    enabled: Boolean,
    vm: LibraryViewModel,
) {
    HomeMessage(
        "正在离线学习",
        "使用已下载的内容，${state.offlineCount} 条记录待上传。",
        "管理下载",
        enabled,
        { vm.navigatePreferences(false) },
    )
}
