package com.lorretec.study

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp

/**
 * Content for one AnimatedContent target: card and revealed flag come from the target pair, not
 * the constructor, so each animated face matches its own reveal state.
 */
private class FlashcardStage2Content(
    private val studying: Boolean,
    private val richContent: (@Composable () -> Unit)?,
    private val onReveal: (() -> Unit)?,
    private val haptics: HapticFeedback,
    private val palette: LorretecSemanticColors,
    private val motion: Boolean,
    private val compactHeight: Boolean,
    private val mediaContent: (@Composable () -> Unit)?,
    private val speechStatus: String,
    private val speechPreparing: Boolean,
    private val isSpeaking: Boolean,
    private val onPlayAudio: () -> Unit,
    private val onPlayExample: (Word) -> Unit,
    private val exampleSpeechPreparing: Boolean,
) : Function4<AnimatedContentScope, Pair<Word, Boolean>, Composer, Int, Unit> {

    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        target: Pair<Word, Boolean>,
        composer: Composer,
        changed: Int,
    ) { val (card, revealed) = target
        // Tapping reveals the answer only for plain cards that are still hidden while studying.
        val flipClick = if (studying && !revealed && richContent == null && onReveal != null) {
            // A slight 0.99 press scale and a context-click haptic acknowledge the tap before
            // onReveal runs.
            Modifier.lorretecClickable(scale = 0.99f, onClick = {
                haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                onReveal?.invoke()
            })
        } else {
            // The empty modifier leaves revealed, rich or non-study cards untappable, so the
            // surface itself never triggers a reveal for them.
            Modifier
        }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .then(flipClick)
                .border(1.dp, palette.line, RoundedCornerShape(26.dp)),
            shape = RoundedCornerShape(26.dp),
            color = palette.surface,
            shadowElevation = if (palette.isDark) 0.dp else 4.dp,
        ) {
            CardFace(
                motion = motion,
                richContent = richContent,
                compactHeight = compactHeight,
                mediaContent = mediaContent,
                revealed = revealed,
                studying = studying,
                palette = palette,
                card = card,
                speechStatus = speechStatus,
                speechPreparing = speechPreparing,
                isSpeaking = isSpeaking,
                onPlayAudio = onPlayAudio,
                onPlayExample = onPlayExample,
                exampleSpeechPreparing = exampleSpeechPreparing,
            )
        }
    }
}
