/*
 * Shows a home-list card through HomeMessage about an unconfirmed earlier challenge, whose action
 * navigates to Destination.CHALLENGE.
 */
package com.lorretec.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HomeScreenChallengePendingItem(
    enabled: Boolean,
    vm: LibraryViewModel
) {
    HomeMessage(
        "上一道挑战待确认",
        "核对保存状态后继续挑战，不会重复计分。",
        "继续处理",
        enabled,
        { vm.navigate(Destination.CHALLENGE) }
    )
}
