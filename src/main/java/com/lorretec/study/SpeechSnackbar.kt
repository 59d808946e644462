/*
 * Thin suspend wrapper that shows a speech message as a snackbar.
 */
package com.lorretec.study

import androidx.compose.material3.SnackbarHostState

suspend fun showSpeechSnackbar(snack: SnackbarHostState, message: String) {
    snack.showSnackbar(message)
}
