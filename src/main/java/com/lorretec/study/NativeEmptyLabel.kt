/*
 * Shows the given action string as plain text inside a row.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.NativeEmptyLabel(action: String) {
    Text(action)
}
