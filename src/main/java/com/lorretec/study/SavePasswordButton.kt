/*
 * Renders the save-password button, which is disabled while state.loading is true; a click
 * validates the password pair and calls vm.setPassword only if no error results.
 */
package com.lorretec.study

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun SavePasswordButton(
    vm: LibraryViewModel,
    state: LibraryUiState,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    error: MutableState<String?>,
) {
    TextButton(
        enabled = !state.loading,
        onClick = remember(vm) {
            {
                error.value = AuthPolicy.passwordError(
                    password.value,
                    confirmation.value,
                )
                if (error.value == null) {
                    vm.setPassword(password.value, confirmation.value)
                }
            }
        },
        content = AccountButtonLabels.savePassword,
    )
}
