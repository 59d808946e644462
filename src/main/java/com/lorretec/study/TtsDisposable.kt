/*
 * Compose effect cleanup for a TextToSpeech engine that detaches the lifecycle observer, halts and
 * releases the engine, then resets the shared voice and status state.
 */
package com.lorretec.study

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class TtsDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val engine: TextToSpeech,
    private val voice: MutableState<Voice?>,
    private val voiceReady: MutableState<Boolean>,
    private val isSpeaking: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        engine.stop()
        // After shutdown the engine cannot be reused, so a new TextToSpeech must be created before
        // speaking again.
        engine.shutdown()
        voice.value = null
        voiceReady.value = false
        isSpeaking.value = false
    }
}
