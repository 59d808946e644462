/*
 * Suspends while the given snackbar host shows a fixed playback-failure message.
 */
package com.lorretec.study

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSpeechFailureSnackbar(snack: SnackbarHostState) {
    snack.showSnackbar("音频播放失败，请重试")
}
