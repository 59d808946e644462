/*
 * Builds the toggle button's label from the show-all flag. When collapsed, it counts the messages
 * after the first, so four messages read as three more reminders.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun HomeScreenToggleLabel(
    messages: List<String>,
    allMessagesState: MutableState<Boolean>
): @Composable RowScope.() -> Unit {
        return {
            Text(
                if (allMessagesState.value) "收起其他提醒" else "还有 ${messages.size - 1} 条提醒"
            )
        }
    }
