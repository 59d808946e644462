/*
 * Adds two rows to an account screen column: a journey row, disabled while loading, that navigates
 * to the journey destination, and a daily-goal row drawn through GoalSettings.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable

/** Journey link and daily goal row of the account screen. */
@Composable
internal fun ColumnScope.AccountScreenJourneyContent(
    state: LibraryUiState,
    vm: LibraryViewModel,
) {
    SettingsRow(
        Icons.Default.CheckCircle,
        "记忆旅程",
        "查看 5 阶段登山成长地图与里程碑",
        enabled = !state.loading,
    ) { vm.navigate(Destination.JOURNEY) }
    // GoalSettings passes the open action and enabled flag into this lambda, which only draws the
    // row with the current state.goal count.
    GoalSettings(
        state,
        vm
    ) { open, enabled ->
        SettingsRow(Icons.Default.Edit, "每日小目标", "每天练习 ${state.goal} 张不同卡片", enabled, open)
    }
}
