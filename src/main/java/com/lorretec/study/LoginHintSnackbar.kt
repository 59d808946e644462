/*
 * Shows a fixed login hint about importing APKG files in a snackbar, as a suspend block over a
 * coroutine scope.
 */
package com.lorretec.study

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

private class LoginHintSnackbar(private val snack: SnackbarHostState) : suspend ((CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        snack.showSnackbar("请登录并在联网空闲时导入 APKG")
    }
}
