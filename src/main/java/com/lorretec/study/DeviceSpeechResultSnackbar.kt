/*
 * Shows a result string in a snackbar, wrapped as a suspend block over a coroutine scope so it
 * fits a coroutine launch.
 */
package com.lorretec.study

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

private class DeviceSpeechResultSnackbar(
        private val snack: SnackbarHostState,
        private val result: String
    ) : suspend (CoroutineScope) -> Unit {

        override suspend fun invoke(scope: CoroutineScope) {
            // The call suspends until this snackbar is dismissed.
            snack.showSnackbar(result)
        }
    }
