/*
 * Returns a lazy-list item holding a text button that flips the shared show-all-messages flag;
 * HomeScreenToggleLabel reads the same flag, so the label changes when the button is pressed.
 */
package com.lorretec.study

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun HomeScreenToggleItem(
    allMessagesState: MutableState<Boolean>,
    messages: List<String>
): @Composable LazyItemScope.() -> Unit {
        return {
            TextButton(
                onClick = {
                    allMessagesState.value = !allMessagesState.value
                },
                content = HomeScreenToggleLabel(messages, allMessagesState)
            )
        }
    }
