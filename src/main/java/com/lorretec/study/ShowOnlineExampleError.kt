/*
 * Shows an online example error message in the given snackbar host.
 */
package com.lorretec.study

import androidx.compose.material3.SnackbarHostState

internal suspend fun showOnlineExampleError(snack: SnackbarHostState, error: String) {
    snack.showSnackbar(error)
}
