/*
 * Draws the flashcard's outer surface and the answer details on its back. FlashcardContent splits
 * the AnimatedContent target into a card and its revealed flag. It wraps a bordered Surface in an
 * optional tap-to-reveal modifier and hands the parameters on to CardFace. FlashcardBack builds a
 * definition presentation from the card's back text and English definition, splits its primary
 * text into a part of speech and a body, then stacks sections, each present only when its text is
 * non-blank. The only local state is the expanded flag of the source section, held per card.
 */
package com.lorretec.study

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content for one AnimatedContent target: card and revealed flag come from the target pair, not
 * the other parameters, so each animated face matches its own reveal state.
 */
@Composable
internal fun AnimatedContentScope.FlashcardContent(
    target: Pair<Word, Boolean>,
    studying: Boolean,
    richContent: (@Composable () -> Unit)?,
    onReveal: (() -> Unit)?,
    haptics: HapticFeedback,
    palette: LorretecSemanticColors,
    motion: Boolean,
    compactHeight: Boolean,
    mediaContent: (@Composable () -> Unit)?,
    speechStatus: String,
    speechPreparing: Boolean,
    isSpeaking: Boolean,
    onPlayAudio: () -> Unit,
    onPlayExample: (Word) -> Unit,
    exampleSpeechPreparing: Boolean,
) { val (card, revealed) = target
    // Tapping reveals the answer only for plain cards that are still hidden while studying.
    val flipClick = if (studying && !revealed && richContent == null && onReveal != null) {
        // The press scale of 0.99 gives a slight shrink on touch, and the haptic tick fires before
        // onReveal so feedback comes even if reveal recomposes the card.
        Modifier.lorretecClickable(pressedScale = 0.99f, onClick = {
            haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
            onReveal()
        })
    } else {
        // With the bare Modifier, the .then(flipClick) below adds nothing, so rich, revealed or
        // review cards take no taps here.
        Modifier
    }
    // The border and the Surface share the 26.dp rounded shape so the outline follows the clipped
    // corners, and the shadow is dropped in dark palettes.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(flipClick)
            .border(1.dp, palette.line, RoundedCornerShape(26.dp)),
        shape = RoundedCornerShape(26.dp),
        color = palette.surface,
        shadowElevation = if (palette.isDark) 0.dp else 4.dp,
    ) {
        // This passes revealed from the target pair, not from outer state, so the outgoing and
        // incoming faces each keep their own side during the transition.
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

@Composable
internal fun AnimatedVisibilityScope.FlashcardBack(
    word: Word,
    colors: LorretecSemanticColors,
    onPlayExample: (Word) -> Unit,
    exampleSpeechPreparing: Boolean,
) {
    // The presentation's primary and english fields drive the headline and the optional English
    // card below.
    val presentation = DefinitionPresentation.from(word.back, word.englishDefinition)
    // The parsed meaning exposes pos and body, and a blank pos hides the badge so only the body
    // text shows.
    val meaning = parsePosAndMeaning(presentation.primary)

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        HorizontalDivider(color = colors.line, thickness = 1.dp)

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = "核心释义",
                style = MaterialTheme.typography.labelSmall,
                color = colors.muted,
                fontWeight = FontWeight.Bold,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The cobalt container with a 25% alpha outline sets the part-of-speech badge
                // apart from the headline text beside it.
                if (meaning.pos.isNotBlank()) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = colors.cobaltContainer,
                        border = BorderStroke(1.dp, colors.cobalt.copy(alpha = 0.25f))
                    ) {
                        PartOfSpeechBadge(meaning, colors)
                    }
                }
                Text(
                    text = meaning.body,
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontSize = 21.sp,
                        fontWeight = FontWeight.ExtraBold,
                        lineHeight = 30.sp
                    ),
                    color = colors.ink,
                )
            }
        }

        // The English card is skipped when the presentation has no English text, so a card with
        // only a native meaning shows no empty box.
        if (presentation.english.isNotBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = colors.surfaceSubtle
            ) {
                EnglishDefinitionCard(presentation, colors)
            }
        }

        if (word.grammarNote.isNotBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = colors.amberContainer,
                border = BorderStroke(1.dp, colors.amber.copy(alpha = 0.3f))
            ) {
                GrammarNoteCard(word, colors)
            }
        }

        // The example block appears if either the example or the translation is present, so
        // ExampleCard may get a card with one of them blank.
        if (word.example.isNotBlank() || word.translation.isNotBlank()) {
            // The clip matches the 14.dp shape so child content and ripples stay inside the
            // rounded corners.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp)),
                shape = RoundedCornerShape(14.dp),
                color = colors.surfaceSubtle,
            ) {
                ExampleCard(
                    card = word,
                    palette = colors,
                    onPlayExample = onPlayExample,
                    exampleSpeechPreparing = exampleSpeechPreparing
                )
            }
        }

        // The source section is omitted entirely, toggle included, when the card has no source
        // text.
        if (word.source.isNotBlank()) {
            // Keyed by the card id so the source section starts collapsed for each new card.
            var expanded by rememberSaveable(word.id) { mutableStateOf(false) }
            Column(verticalArrangement = Arrangement.Top) {
                // Zero content padding aligns the toggle label flush with the sections above
                // instead of the button's default inset.
                TextButton(
                    onClick = { expanded = !expanded },
                    contentPadding = PaddingValues(0.dp, 0.dp),
                ) {
                    SourceToggleLabel(colors, expanded)
                }
                if (expanded) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = colors.surfaceSubtle,
                    ) { SourceDetail(word, colors) }
                }
            }
        }
    }
}
