/*
 * Wraps the media card panel in a Compose key built from server, account, selected deck and card,
 * so changing any of them discards the panel's remembered state. The stop callback halts the
 * device TextToSpeech voice and clears the speaking flag.
 */
package com.lorretec.study

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key

@Composable
fun CardMediaContent(
    card: Word,
    vm: LibraryViewModel,
    state: State<LibraryUiState>,
    deviceVoiceGeneration: MutableIntState,
    voice: MutableState<TextToSpeech?>,
    isSpeaking: MutableState<Boolean>,
) {
    // Requires a selected deck: the !! throws before the panel is built when none is selected.
    key(state.value.server, state.value.account?.id, state.value.selected!!.id, card.id) {
        CardMediaPanel(
            checkNotNull(state.value.selected),
            card,
            state.value.revealed,
            vm,
            deviceVoiceGeneration.intValue,
            card.rich,
            stopDeviceVoice = {
                voice.value?.stop()
                isSpeaking.value = false
            },
        )
    }
}
