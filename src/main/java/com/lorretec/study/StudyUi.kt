/*
 * Builds the study screen of a selected book in Compose. parsePosAndMeaning splits a leading
 * part-of-speech tag from meaning text. BookWorkspace reads LibraryUiState and chooses what to
 * show: the study plan, the card tools, the finish screen, the flashcard or the browse list.
 * FlashcardScreen animates between cards and passes each one on to FlashcardContent, while
 * CardFace lays out the front, the media and the back. RatingButtons, StudyPlan and StudyCardTools
 * pass the user's choices to LibraryViewModel, and most of their actions are disabled while
 * state.loading is true or a rating save is pending.
 */
package com.lorretec.study

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Splits a leading part of speech such as "adj." or "n./v." from the meaning text. */
internal fun parsePosAndMeaning(text: String): ParsedMeaning {
    // A tag is one to six ASCII letters and a dot, optionally joined to more such tags by / or &.
    // DOT_MATCHES_ALL lets the meaning span lines. For example, "n./v. record" gives pos "n./v."
    // and meaning "record". Text that does not start this way, or that has nothing after the tag,
    // gives an empty pos and the whole trimmed text.
    val match = Regex("^\\s*([A-Za-z]{1,6}\\.(?:\\s*[/&]\\s*[A-Za-z]{1,6}\\.)*)\\s*(.+)$", RegexOption.DOT_MATCHES_ALL)
        .find(text) ?: return ParsedMeaning("", text.trim())
    // The tag keeps any spaces around / or & as written; only the meaning is trimmed.
    return ParsedMeaning(match.groupValues[1], match.groupValues[2].trim())
}

/**
 * The screen of a selected book: the study plan and card tools while studying, the card itself,
 * the finish screen once the queue is empty, and the page's words with the action bar while
 * browsing.
 */
@Composable
internal fun BookWorkspace(
    state: LibraryUiState,
    model: LibraryViewModel,
    scrollState: ScrollState,
    exampleActive: Boolean,
    speaking: Boolean,
    preparing: Boolean,
    speechStatus: String,
    onSpeak: (Boolean) -> Unit,
) {
    val palette = LorretecPalette.current
    // The prefetch effect and the rich and media content lambdas read live, so they see the latest
    // state rather than the state from the composition that created them.
    val live = rememberUpdatedState(state)
    val session = state.session
    // While studying, the card is the head of the session queue. While browsing, it is the page
    // item at state.index; getOrNull gives null for an index outside the page instead of throwing.
    val card = if (state.studying) session?.items?.firstOrNull() else state.page?.items?.getOrNull(state.index)
    val book = state.selected
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives this scrolling column the height left over after the action bar, so the
        // bar stays below it.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .widthIn(max = LorretecSpace.contentWidth)
                .padding(horizontal = LorretecSpace.page, vertical = LorretecSpace.gap),
            verticalArrangement = Arrangement.spacedBy(LorretecSpace.gap),
        ) {
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.error?.let { CoreError(it, !state.loading, model::retry) }
            state.notice?.let { Text(it, color = palette.cobalt, style = HomeDesign.caption, fontWeight = FontWeight.SemiBold) }
            if (state.studying && session != null) StudyPlan(state, model, session)
            // With a pending rating and an empty queue, neither branch shows, because card is
            // null. The finish screen therefore waits until pending is cleared.
            if (state.studying && session != null && card == null && state.pending == null) {
                // The callback scrolls scrollState back to 0, so StudyPlan's unit chips at the top
                // come into view.
                StudyFinishScreen(state, model) { scope.launch { scrollState.animateScrollTo(0) } }
            } else if (card != null && book != null) {
                if (state.studying) StudyCardTools(state, model, card, book)
                // The device voice of the media panel is its own; the word voice is MainActivity's.
                val deviceVoiceGeneration = remember { mutableIntStateOf(0) }
                // These are not keyed on the card, so they survive a move to another card. They
                // are reset whenever this branch leaves composition.
                val mediaVoice = remember { mutableStateOf<TextToSpeech?>(null) }
                val mediaSpeaking = remember { mutableStateOf(false) }
                // The effect restarts when the card id or the studying mode changes, and the
                // change cancels the prefetch still running.
                LaunchedEffect(card.id, state.studying) { prefetchSpeech(card, model, live) }
                // Rich and media content are passed only for owned books, so other books show the
                // plain front and back. speaking and preparing go to the word button only while
                // exampleActive is false, and preparing goes to the example only while it is true.
                FlashcardScreen(
                    card = card,
                    revealed = state.revealed,
                    studying = state.studying,
                    richContent = if (card.rich && book.owned) { { NativeCardContent(card, model, live) } } else null,
                    mediaContent = if (card.mediaCount > 0 && book.owned) {
                        { CardMediaContent(card, model, live, deviceVoiceGeneration, mediaVoice, mediaSpeaking) }
                    } else null,
                    onReveal = model::reveal,
                    speechStatus = speechStatus,
                    speechPreparing = preparing && !exampleActive,
                    isSpeaking = speaking && !exampleActive,
                    onPlayAudio = { onSpeak(false) },
                    onPlayExample = { onSpeak(true) },
                    exampleSpeechPreparing = preparing && exampleActive,
                )
            }
            val page = state.page
            if (!state.studying && page != null) {
                LibraryTools(state, model)
                Text("第 ${page.page} / ${page.pages} 页 · 共 ${page.total} 词", color = palette.muted, style = HomeDesign.caption)
                // Each expanded flag is saved per position and keyed on the item id, so a
                // different word at that position starts collapsed.
                page.items.forEachIndexed { idx, item ->
                    val expanded = rememberSaveable(item.id) { mutableStateOf(false) }
                    // A tap only toggles expansion; it leaves state.index, and so the highlighted
                    // item, unchanged.
                    Surface(
                        onClick = { expanded.value = !expanded.value },
                        shape = RoundedCornerShape(16.dp),
                        color = if (idx == state.index) palette.cobaltContainer else palette.surface,
                        border = BorderStroke(1.dp, palette.line),
                    ) { WordCardContent(item, palette, page, idx, expanded) }
                }
            }
        }
        // The bar sits outside the scrolling column, so it stays fixed. It is added only while
        // browsing and only when a current card exists.
        if (!state.studying && card != null) StudyActionBar(state, model, card.intervalHints)
    }
}

/** The flashcard: front and back of one card, animated between cards and on reveal. */
@Composable
internal fun FlashcardScreen(
    card: Word,
    revealed: Boolean,
    studying: Boolean,
    richContent: (@Composable () -> Unit)?,
    mediaContent: (@Composable () -> Unit)?,
    onReveal: (() -> Unit)?,
    speechStatus: String,
    speechPreparing: Boolean,
    isSpeaking: Boolean,
    onPlayAudio: () -> Unit,
    onPlayExample: (Word) -> Unit,
    exampleSpeechPreparing: Boolean,
) {
    val palette = LorretecPalette.current
    val motion = LocalProductMotion.current
    val haptics = LocalHapticFeedback.current
    // Screens under 600dp tall use the compact paddings, spacings and text styles throughout the
    // card.
    val compactHeight = LocalConfiguration.current.screenHeightDp < 600
    // The target pair still carries revealed, so the content receives the current reveal state
    // even though only a new card id starts a transition. With motion off, both transitions are
    // None and the swap is instant.
    AnimatedContent(
        targetState = card to revealed,
        transitionSpec = { if (motion) fadeIn() togetherWith fadeOut() else EnterTransition.None togetherWith ExitTransition.None },
        // Revealing the same card keeps the surface; only a new card animates in.
        contentKey = { it.first.id },
        label = "flashcard",
    ) { target ->
        FlashcardContent(
            target, studying, richContent, onReveal, haptics, palette, motion, compactHeight, mediaContent,
            speechStatus, speechPreparing, isSpeaking, onPlayAudio, onPlayExample, exampleSpeechPreparing,
        )
    }
}

/** Inside of the card surface: hint and language chips, the front, media, then the hint panel or the back. */
@Composable
internal fun CardFace(
    motion: Boolean,
    richContent: (@Composable () -> Unit)?,
    compactHeight: Boolean,
    mediaContent: (@Composable () -> Unit)?,
    revealed: Boolean,
    studying: Boolean,
    palette: LorretecSemanticColors,
    card: Word,
    speechStatus: String,
    speechPreparing: Boolean,
    isSpeaking: Boolean,
    onPlayAudio: () -> Unit,
    onPlayExample: (Word) -> Unit,
    exampleSpeechPreparing: Boolean,
) {
    // The reveal hint and the back fade and resize only when motion is on; otherwise they appear
    // and vanish at once.
    val enter = if (motion) fadeIn() + expandVertically() else EnterTransition.None
    val exit = if (motion) fadeOut() + shrinkVertically() else ExitTransition.None
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = if (compactHeight) 14.dp else 22.dp),
        verticalArrangement = Arrangement.spacedBy(if (compactHeight) 10.dp else 16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Surface(shape = RoundedCornerShape(999.dp), color = if (studying) palette.cobaltContainer else palette.surface) {
                FlashcardStudyHint(studying, revealed, palette)
            }
            Surface(shape = RoundedCornerShape(999.dp), color = palette.surfaceSubtle) { FlashcardLanguage(card, palette) }
        }
        // Rich content replaces the plain front, the audio button and the reading, so none of
        // these show for a rich card.
        if (richContent != null) {
            richContent()
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The front takes the width left over after the audio button, so a long word wraps
                // instead of pushing the button away.
                Text(
                    card.front,
                    modifier = Modifier.weight(1f),
                    color = palette.ink,
                    style = if (compactHeight) HomeDesign.featureTitle else HomeDesign.number,
                )
                PulseAudioButton(isPreparing = speechPreparing, isPlaying = isSpeaking, onClick = onPlayAudio)
            }
            if (card.reading.isNotBlank()) {
                Surface(shape = RoundedCornerShape(999.dp), color = palette.surfaceSubtle) {
                    if (compactHeight) FlashcardReading(card, palette) else FlashcardReadingLarge(card, palette)
                }
            }
        }
        if (speechStatus.isNotBlank()) Text(speechStatus, color = palette.muted, style = HomeDesign.caption)
        mediaContent?.invoke()
        // The hint and the back swap on revealed. A rich card never shows FlashcardBack, only its
        // rich content.
        AnimatedVisibility(!revealed, enter = enter, exit = exit) { FlashcardRevealHint(palette, studying) }
        AnimatedVisibility(revealed && richContent == null, enter = enter, exit = exit) {
            FlashcardBack(card, palette, onPlayExample, exampleSpeechPreparing)
        }
    }
}

@Composable
internal fun EnglishDefinitionCard(presentation: DefinitionPresentation, colors: LorretecSemanticColors) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("英文释义", style = MaterialTheme.typography.labelSmall, color = colors.muted, fontWeight = FontWeight.Bold)
        Text(presentation.english, color = colors.ink, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Both texts use onAmberContainer, which matches an amber container background.
 */
@Composable
internal fun GrammarNoteCard(word: Word, colors: LorretecSemanticColors) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("语法提示", style = MaterialTheme.typography.labelSmall, color = colors.onAmberContainer, fontWeight = FontWeight.Bold)
        Text(word.grammarNote, color = colors.onAmberContainer, style = MaterialTheme.typography.bodySmall)
    }
}

/** Example sentence and its translation; the example can be read aloud. */
@Composable
internal fun ExampleCard(
    card: Word,
    palette: LorretecSemanticColors,
    onPlayExample: (Word) -> Unit,
    exampleSpeechPreparing: Boolean,
) {
    // Top alignment keeps the read button level with the first line of a long example.
    Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A blank line is skipped. A card with only a translation shows it alone, with no read
            // button.
            if (card.example.isNotBlank()) Text(card.example, color = palette.ink, style = MaterialTheme.typography.bodyMedium)
            if (card.translation.isNotBlank()) Text(card.translation, color = palette.muted, style = MaterialTheme.typography.bodySmall)
        }
        if (card.example.isNotBlank()) {
            // While the example's speech is being prepared, a 20dp spinner replaces the button, so
            // it cannot be pressed again meanwhile.
            if (exampleSpeechPreparing) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                TextButton(onClick = { onPlayExample(card) }) { Text("朗读例句") }
            }
        }
    }
}

/**
 * Label of the toggle that shows or hides the card source; when expanded is true, it gives the
 * collapse wording.
 */
@Composable
internal fun SourceToggleLabel(colors: LorretecSemanticColors, expanded: Boolean) {
    Text(if (expanded) "收起来源" else "查看来源", color = colors.muted, style = MaterialTheme.typography.labelSmall)
}

/** Four rating buttons; each shows the interval the server hints for it, or a general cue. */
@Composable
internal fun RatingButtons(state: LibraryUiState, model: LibraryViewModel, intervalHints: Map<String, String>) {
    val palette = LorretecPalette.current
    // The ids are the keys both model.rate and the intervalHints map use. A hint missing for an id
    // falls back to that grade's general cue.
    val grades = listOf(
        RatingGradeSpec("again", "重来", "马上再练", palette.coral, palette.coralContainer, palette.onCoralContainer),
        RatingGradeSpec("hard", "困难", "稍后再练", palette.amber, palette.amberContainer, palette.onAmberContainer),
        RatingGradeSpec("good", "记得", "按计划复习", palette.emerald, palette.emeraldContainer, palette.onEmeraldContainer),
        RatingGradeSpec("easy", "轻松", "延后复习", palette.cobalt, palette.cobaltContainer, palette.onCobaltContainer),
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // All four buttons are disabled together while loading or while a rating is pending, so no
        // second rating is sent before the first is saved.
        grades.forEach { grade ->
            Surface(
                onClick = { model.rate(grade.id) },
                modifier = Modifier.weight(1f).heightIn(min = 54.dp),
                enabled = !state.loading && state.pending == null,
                shape = RoundedCornerShape(14.dp),
                color = grade.bg,
                border = BorderStroke(1.dp, grade.accent.copy(alpha = 0.35f)),
            ) {
                Column(Modifier.padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(grade.label, color = grade.ink, fontWeight = FontWeight.Bold, style = HomeDesign.body)
                    // maxLines = 1 keeps a long hint from making the buttons taller.
                    Text(intervalHints[grade.id] ?: grade.fallbackCue, color = grade.ink, style = CoreDesign.micro, maxLines = 1)
                }
            }
        }
    }
}

/** Ring progress of the session and the choice of units and ring size. */
@Composable
private fun StudyPlan(state: LibraryUiState, model: LibraryViewModel, session: StudySession) {
    val palette = LorretecPalette.current
    // This is a local draft of the unit choice. It is reset whenever the session's own selection
    // changes, which discards unapplied edits; the ring size below behaves the same way.
    var units by remember(session.selectedUnitIds) { mutableStateOf(session.selectedUnitIds) }
    var ringSize by remember(session.ringSize) { mutableIntStateOf(session.ringSize) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ProgressRings(done = session.learned, total = session.scopeTotal, perRing = session.ringSize)
        if (session.units.isNotEmpty()) {
            Text("学习单元", color = palette.ink, style = HomeDesign.caption, fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                session.units.forEach { unit ->
                    FilterChip(
                        unit.id in units,
                        { units = if (unit.id in units) units - unit.id else units + unit.id },
                        { Text("${unit.name} · ${unit.learned}/${unit.total}") },
                    )
                }
            }
        }
        Text("每环张数", color = palette.ink, style = HomeDesign.caption, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only these four sizes are offered. If the session's ring size is another value, no
            // chip is selected.
            listOf(5, 10, 15, 20).forEach { n -> FilterChip(ringSize == n, { ringSize = n }, { Text("$n") }) }
        }
        // The apply button appears only while the draft differs from the session.
        if (units != session.selectedUnitIds || ringSize != session.ringSize) {
            // An empty unit choice is refused when the session has units. A session without units
            // can still apply a new ring size. groupMode and groupSize pass through unchanged.
            OutlinedButton(
                onClick = { model.selectUnits(units, ringSize, session.groupMode, session.groupSize) },
                enabled = !state.loading && state.pending == null && (units.isNotEmpty() || session.units.isEmpty()),
            ) { Text("应用学习计划") }
        }
    }
}

/**
 * Undo the last rating, skip or suspend the current card, retry or check a rating that failed to
 * save, and, with the tools sheet's quick edit on, edit a card of one's own book.
 */
@Composable
private fun StudyCardTools(state: LibraryUiState, model: LibraryViewModel, card: Word, book: Book) {
    // busy also counts offline, which stops the scheduling tools. Retry and check of a pending
    // rating stay enabled whenever nothing is loading.
    val busy = state.loading || state.offline
    val context = LocalContext.current
    // The flag is read from the lorretec-plugins preferences once per context. Editing is offered
    // only for owned books with a blank trackId.
    val quickEdit = remember(context) {
        context.getSharedPreferences("lorretec-plugins", Context.MODE_PRIVATE).getBoolean("quickEdit", false)
    } && book.owned && book.trackId.isBlank()
    var editing by remember { mutableStateOf(false) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        if (state.lastRated != null) TextButton({ model.undoLastRate() }, enabled = !busy && state.pending == null) { Text("撤销上一张") }
        TextButton({ model.scheduleCurrentCard("skip") }, enabled = !busy && state.pending == null) { Text("今天跳过") }
        TextButton({ model.scheduleCurrentCard("suspend") }, enabled = !busy && state.pending == null) { Text("太熟了") }
        if (quickEdit) TextButton({ editing = true }, enabled = !busy && state.pending == null) { Text("编辑") }
        // Retry and check appear only while a rating save is pending.
        if (state.pending != null) TextButton({ model.retryPending() }, enabled = !state.loading) { RetrySaveLabel() }
        if (state.pending != null) TextButton({ model.reconcilePending() }, enabled = !state.loading) { Text("核对") }
    }
    if (editing) {
        // The drafts start from the card and live only while the dialog is open. Closing it drops
        // them, so reopening starts from the card again.
        var front by remember { mutableStateOf(card.front) }
        var back by remember { mutableStateOf(card.back) }
        var example by remember { mutableStateOf(card.example) }
        // Save closes the dialog before it calls the update and is disabled for a blank front. The
        // card's language is passed unchanged.
        AlertDialog(onDismissRequest = { editing = false },
            confirmButton = {
                TextButton({ editing = false; model.updateCustomCard(book.id, card.id, front, back, example, card.lang) }, enabled = front.isNotBlank()) { Text("保存") }
            },
            dismissButton = { TextButton({ editing = false }) { Text("取消") } },
            title = { Text("编辑卡片") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(front, { front = it }, label = { Text("正面") })
                    OutlinedTextField(back, { back = it }, label = { Text("反面") })
                    OutlinedTextField(example, { example = it }, label = { Text("例句") })
                }
            })
    }
}
