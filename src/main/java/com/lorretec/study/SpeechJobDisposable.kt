/*
 * Compose effect cleanup that cancels the running speech job, stops the player and clears the
 * speaking flag.
 */
package com.lorretec.study

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class SpeechJobDisposable(
    private val onlineVoice: NativeSpeechPlayer,
    private val speechJob: MutableState<Job?>,
    private val isSpeaking: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Null-safe, so nothing is cancelled when no job was started.
        speechJob.value?.cancel()
        onlineVoice.stop()
        isSpeaking.value = false
    }
}
