/*
 * Renders sample screens for the Compose preview pane, each function tagged with @Preview and a
 * fixed width and height in dp. Every preview wraps its screen in LorretecTheme with darkTheme set
 * explicitly. Screens that need data get literal sample values built inline, while the others are
 * called with only a fillMaxSize modifier. Only the onboarding preview holds state, so its toggles
 * respond in interactive mode.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

// ─────────────────────────────────────────────────────────────────────────────
// 示例屏幕预览：每个屏幕都包在 LorretecTheme 里渲染。
// ─────────────────────────────────────────────────────────────────────────────

// 01 · Home
@Preview(showBackground = true, widthDp = 411, heightDp = 822)
@Composable
fun PreviewHomeLight() {

    // Home in light mode; the dark preview below makes the same call and differs only in the
    // darkTheme flag.
    LorretecTheme(darkTheme = false) { HomeStateLoaded(Modifier.fillMaxSize()) }
}

// 01 · Home — dark mode
@Preview(showBackground = true, widthDp = 411, heightDp = 822)
@Composable
fun PreviewHomeDark() {

    LorretecTheme(darkTheme = true) { HomeStateLoaded(Modifier.fillMaxSize()) }
}

// 02 · Flashcard — Stage 2, front
@Preview(showBackground = true, widthDp = 360, heightDp = 640)
@Composable
fun PreviewFlashcardFront() {

    // isFlipped is false here, so this shows the front; the back preview below repeats the same
    // card and stage with isFlipped true.
    LorretecTheme(darkTheme = false) {
        FlashcardScreen(
            card = FlashCard(
                id = "demo-v01",
                hanzi = "反复",
                pinyin = "fǎnfù",
                meaning = "repeatedly",
                example = "他**反复**尝试了三次。",
                tags = listOf("adverb")
            ),
            stage = 2,
            isFlipped = false,
        )
    }
}

// 02 · Flashcard — Stage 2, back (card flipped)
@Preview(showBackground = true, widthDp = 360, heightDp = 640)
@Composable
fun PreviewFlashcardBack() {

    LorretecTheme(darkTheme = false) {
        FlashcardScreen(
            card = FlashCard(
                id = "demo-v01",
                hanzi = "反复",
                pinyin = "fǎnfù",
                meaning = "repeatedly",
                example = "他**反复**尝试了三次。",
                tags = listOf("adverb")
            ),
            stage = 2,
            isFlipped = true,
        )
    }
}

// 04 · Onboarding — Q1 Languages, Taiwan mode
@Preview(showBackground = true, widthDp = 412, heightDp = 920)
@Composable
fun PreviewOnboardingLanguages() {

    LorretecTheme(darkTheme = false) {
        // remember keeps the map across recompositions, and mutableStateMapOf makes each write
        // recompose the screen; it starts empty, so every language first reads as null.
        val states = remember { mutableStateMapOf<Language, LanguageState>() }
        // onToggle ignores its second argument and flips a language between Unset and Learning:
        // null or Unset becomes Learning, and any other state, Learning included, becomes Unset.
        OnboardingQ1Languages(
            states = states,
            taiwanMode = true,
            onToggle = { l, _ ->
                states[l] = if (states[l] !in setOf(null, LanguageState.Unset)) LanguageState.Unset else LanguageState.Learning
            },
            onContinue = {},
            onBack = {},
        )
    }
}

// 06 · Completion — Stage 1 cracked
@Preview(showBackground = true, widthDp = 360, heightDp = 640)
@Composable
fun PreviewStudyFinish() {

    // Sample data for the completion screen after cracking stage 1: stats and progress agree on
    // stage 1 and a 12-day streak, with programming mode off.
    LorretecTheme(darkTheme = false) {
        StudyFinishScreen(
            stats = LessonStats(
                cardsLearned = 5,
                totalXp = 240,
                streak = 12,
                dueTomorrow = 67,
                stageCracked = 1,
                leveledUp = true,
            ),
            isProgrammingMode = false,
            progress = JourneyProgress(
                stage = 1,
                stageStarsThisStage = 7,
                totalStars = 42,
                totalCardsMastered = 18,
                currentStreak = 12,
                longestStreak = 30,
                starsToday = 3,
                stageCrackedToday = 1,
                hasExistingProgress = true,
            ),
        )
    }
}

// 07 · Journey Map — light
@Preview(showBackground = true, widthDp = 411, heightDp = 822)
@Composable
fun PreviewJourneyMapLight() {

    // Journey map in light mode only, filling the preview frame.
    LorretecTheme(darkTheme = false) { JourneyStateLoaded(Modifier.fillMaxSize()) }
}

// 08 · Login — Welcome

@Preview(showBackground = true, widthDp = 411, heightDp = 822)
@Composable
fun PreviewLoginWelcomeLight() {

    // Welcome state of the login flow, light mode.
    LorretecTheme(darkTheme = false) { LoginStateWelcome(Modifier.fillMaxSize()) }
}
