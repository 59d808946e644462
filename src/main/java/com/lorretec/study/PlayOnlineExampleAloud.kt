/*
 * Fetches online audio for a card's example through the view model and plays it only while the
 * request's generation and speech context are still current; stale bytes are zeroed instead. On
 * failure, a still-current request falls back to the device voice, sets the status text and shows
 * any device issue in a snackbar.
 */
package com.lorretec.study

import android.speech.tts.TextToSpeech
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException

internal suspend fun playOnlineExampleAloud(
    book: Book,
    exampleCard: Word,
    generation: Int,
    expected: SpeechContext,
    onlineVoice: NativeSpeechPlayer,
    vm: LibraryViewModel,
    voiceReady: MutableState<Boolean>,
    voice: MutableState<TextToSpeech?>,
    deviceVoiceGeneration: MutableIntState,
    currentVoiceContext: State<SpeechContext>,
    speechStatus: MutableState<String>,
    snack: SnackbarHostState,
    speechPreparing: MutableState<Boolean>
) {
    try {
        val bytes = vm.readOnline(voiceReady, voice, book, exampleCard, true)
        if (generation == deviceVoiceGeneration.intValue && expected == currentVoiceContext.value) {
            onlineVoice.play(bytes)
        } else {
            // The request is stale: wipe the audio instead of playing it.
            bytes.fill(0)
        }
    } catch (error: CancellationException) {
        // Rethrown so that a cancelled coroutine stops here rather than falling back to the device
        // voice.
        throw error
    } catch (error: Exception) {
        // Fall back to the device voice while the request is still current.
        if (generation == deviceVoiceGeneration.intValue && expected == currentVoiceContext.value) {
            val localIssue = speakDeviceExample(voice.value?.takeIf { voiceReady.value }, exampleCard.example, exampleCard.lang, "example-$generation")
            speechStatus.value = if (localIssue == null) "设备朗读 · 播放中" else "设备朗读 · 未能播放"
            localIssue?.let { snack.showSnackbar("在线例句朗读暂不可用。$it") }
        }
    } finally {
        // Only a request whose generation is still current clears the preparing flag, so a newer
        // request's flag stays set.
        if (generation == deviceVoiceGeneration.intValue) speechPreparing.value = false
    }
}
