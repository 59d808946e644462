package com.lorretec.study

import androidx.compose.runtime.MutableState

// Small helpers that write a text value into a state holder for the goal and codex activity screens.

private fun setGoalSettingsValue(state: MutableState<String>, next: String) {
    // Composables that read this state recompose after the write, so the screen shows next.
    state.value = next
}

private fun setCodexActivityFirstValue(state: MutableState<String>, next: String) {
    state.value = next
}

private fun setCodexActivitySecondValue(state: MutableState<String>, next: String) {
    state.value = next
}

private fun setCodexActivityThirdValue(state: MutableState<String>, next: String) {
    state.value = next
}
