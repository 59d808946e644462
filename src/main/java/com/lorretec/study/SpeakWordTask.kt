/*
 * Speaks one word card by trying online synthesis first and falling back to the device voice if
 * that throws. The generation captured at creation is checked against the shared
 * deviceVoiceGeneration counter before either playback, so a superseded request stays silent.
 */
package com.lorretec.study

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

private class SpeakWordTask(
        private val book: Book,
        private val synthCard: Word?,
        private val generation: Int,
        private val onlineVoice: NativeSpeechPlayer,
        private val speakDevice: () -> Unit,
        private val vm: LibraryViewModel,
        private val voiceReady: MutableState<Boolean>,
        private val voice: MutableState<TextToSpeech?>,
        private val deviceVoiceGeneration: MutableIntState
    ) : suspend (CoroutineScope) -> Unit {

        override suspend fun invoke(scope: CoroutineScope) {
            try {
                val bytes: ByteArray = vm.readOnline(
                    voiceReady = voiceReady,
                    voice = voice,
                    book = book,
                    card = synthCard,
                    example = false
                )
                // For example, a task built with generation 3 while the counter is now 4 drops its
                // audio.
                val stillCurrent = generation == deviceVoiceGeneration.intValue
                if (stillCurrent) {
                    onlineVoice.play(bytes)
                } else {
                    // A newer request superseded this one; discard the audio
                    bytes.fill(0)
                }
                // Returning here stops a completed online fetch, whether played or discarded, from
                // also starting the device voice.
                return
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends instead of falling through to the
                // device voice.
                throw e
            } catch (_: Exception) {
            }
            // Online synthesis failed: fall back to the device voice
            val stillCurrent = generation == deviceVoiceGeneration.intValue
            if (stillCurrent) speakDevice()
        }
    }
