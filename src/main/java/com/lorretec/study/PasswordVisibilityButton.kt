package com.lorretec.study

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun PasswordVisibilityButton(
    state: LibraryUiState,
    passwordVisible: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Each tap flips passwordVisible; the label names the action it will take, and the button
    // is inert while loading.
    TextButton(
        onClick = { passwordVisible.value = !passwordVisible.value },
        enabled = !state.loading,
    ) { Text(if (passwordVisible.value) "隐藏" else "显示") }
}
