/*
 * Plays a card online first and turns to device TTS only when the online read throws. A generation
 * snapshot guards every side effect. Once deviceVoiceGeneration moves on, results are dropped, so
 * a stale request cannot start audio or overwrite the status. Each outcome lands in speechStatus,
 * with a snackbar on failure. speechPreparing is cleared in finally, but only for the current
 * generation.
 */
package com.lorretec.study

import android.speech.tts.TextToSpeech
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Play a card's audio online, falling back to an offline device TTS voice
 * when the policy allows it, and report the outcome through the status line
 * and a snackbar.
 */
internal suspend fun playAudioWithFallback(
    book: Book,
    card: Word,
    generation: Int,
    onlineVoice: NativeSpeechPlayer,
    snack: SnackbarHostState,
    vm: LibraryViewModel,
    voiceReady: MutableState<Boolean>,
    voice: MutableState<TextToSpeech?>,
    deviceVoiceGeneration: MutableIntState,
    isSpeaking: MutableState<Boolean>,
    state: State<LibraryUiState>,
    currentVoiceContext: State<SpeechContext>,
    speechStatus: MutableState<String>,
    speechPreparing: MutableState<Boolean>
) {
    try {
        // The inner try yields the exception as a value, so the code after it runs only when the
        // online read failed. Success returns directly.
        val failure = try {
            val bytes = vm.readOnline(
                voiceReady,
                voice,
                book,
                card,
                false,
            )
            if (generation == deviceVoiceGeneration.intValue) {
                isSpeaking.value = true
                onlineVoice.play(bytes)
            } else bytes.fill(0)
            return
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            isSpeaking.value = false
            error
        }
        // Built from the current UI state and this card, then handed to the policy together with
        // currentVoiceContext to decide whether fallback or an error message still applies.
        val originalContext = SpeechContext(
            state.value.server,
            state.value.account?.id,
            book.id,
            card.id,
        )
        if (generation == deviceVoiceGeneration.intValue) {
            // Only ApiFailure carries a status. Other exceptions pass null.
            val status = (failure as? ApiFailure)?.status
            if (SpeechAudioPolicy.mayUseDeviceFallback(
                    status,
                    originalContext,
                    currentVoiceContext.value,
                    state.value.guest,
                )
            ) {
                val currentVoice = voice.value
                val targetLocale = Locale.forLanguageTag(card.lang)
                // Keeps offline voices of the card's language and prefers an exact country match.
                // For example, lang "pt-BR" picks a pt-BR voice if one is installed, else the
                // first pt voice, such as pt-PT.
                val targetVoice = currentVoice?.voices?.filter { candidate ->
                    !candidate.isNetworkConnectionRequired && candidate.locale.language == targetLocale.language
                }?.let { languageVoices ->
                    languageVoices.firstOrNull { it.locale.country == targetLocale.country }
                        ?: languageVoices.firstOrNull()
                }
                if (!voiceReady.value || currentVoice == null || targetVoice == null) {
                    speechStatus.value = "朗读暂不可用"
                    snack.showSnackbar("在线朗读不可用，设备也缺少该语言的离线语音包")
                    return
                }
                val languageResult = currentVoice.setLanguage(targetLocale)
                currentVoice.voice = targetVoice
                // The voice is assigned even if setLanguage reports missing data or no support.
                // Those two results count as failure, and any other result goes on to speak.
                if (languageResult != TextToSpeech.LANG_MISSING_DATA && languageResult != TextToSpeech.LANG_NOT_SUPPORTED) {
                    val result = currentVoice.speak(
                        SpeechAudioPolicy.text(card.front, card.reading, card.lang, card.readingTrusted),
                        TextToSpeech.QUEUE_FLUSH,
                        null,
                        card.id,
                    )
                    if (result == TextToSpeech.ERROR) {
                        speechStatus.value = "设备朗读 · 未能播放"
                        snack.showSnackbar("设备朗读失败，请检查系统语音设置")
                    } else {
                        speechStatus.value = "设备朗读 · 播放中"
                    }
                } else {
                    speechStatus.value = "设备朗读 · 未能播放"
                    snack.showSnackbar("设备朗读失败，请检查系统语音设置")
                }
                return
            }
        }
        // Reached when fallback was refused. The error shows only if the request is current and
        // the policy accepts the context.
        if (generation == deviceVoiceGeneration.intValue &&
            SpeechAudioPolicy.accepts(originalContext, currentVoiceContext.value)
        ) {
            speechStatus.value = "在线朗读 · 准备失败"
            snack.showSnackbar((failure as? ApiFailure)?.message ?: "在线朗读连接或播放失败，请重试")
        }
    } finally {
        if (generation == deviceVoiceGeneration.intValue) speechPreparing.value = false
    }
}
