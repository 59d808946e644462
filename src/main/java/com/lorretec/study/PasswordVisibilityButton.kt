/*
 * Toggles whether the password is shown. The button flips the caller-owned passwordVisible flag,
 * reads that same flag for its own label, and is disabled during loading.
 */
package com.lorretec.study

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordVisibilityButton(
    state: LibraryUiState,
    passwordVisible: MutableState<Boolean>,
) {
    TextButton(
        onClick = { passwordVisible.value = !passwordVisible.value },
        enabled = !state.loading,
    ) { Text(if (passwordVisible.value) "隐藏" else "显示") }
}
