package com.lorretec.study

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The text is shown exactly as given, inside a RowScope content slot.
 */
internal class NativeEmptyLabel(private val action: String) : @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        Text(action)
    }
}
