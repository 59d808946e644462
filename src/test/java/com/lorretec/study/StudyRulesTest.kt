/*
 * Checks the rules behind the study jobs by calling LearningPolicy, DefinitionPresentation,
 * SpeechAudioPolicy, NativeSpeechPlayer and speakDeviceExample directly, without launching the
 * activity. The ring cases trace totals, learned counts and ring sizes through to groups and ring
 * fill. The speech cases check which HTTP statuses and contexts allow the device voice, which
 * bytes count as MP3, and which engine and voice states let an example be spoken. Only the last
 * test touches ShadowTextToSpeech, whose voices and languages the @After step resets.
 */
package com.lorretec.study

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import org.robolectric.RuntimeEnvironment
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Rules the study jobs rest on: ring groups, answer comparison, the card back, speech gates and the device voice. */
@RunWith(RobolectricTestRunner::class)
class StudyRulesTest {
    /**
     * ShadowTextToSpeech keeps added voices and language availability in static state, which would
     * otherwise carry into later tests.
     */
    @After
    fun resetVoices() = ShadowTextToSpeech.reset()

    @Test
    fun ringsGroupFiveRingsAndClampProgress() {
        // 120 cards in rings of 10: 3 groups of 50; 60 learned sits in group 2 with its first ring full.
        val group = LearningPolicy.rings(total = 120, learned = 60, size = 10)
        // Each group holds five rings of 10, 50 cards, so 60 learned is past group 1 and sits in
        // group 2; the 10 learned beyond it fill that group's first ring.
        assertEquals(2, group.block)
        // 120 cards at 50 per group gives 3 groups.
        assertEquals(3, group.blocks)
        assertEquals(listOf(RingPart(10, 10), RingPart(0, 10), RingPart(0, 10), RingPart(0, 10), RingPart(0, 10)), group.parts)
        // The last group holds only what is left: 20 cards in two rings.
        assertEquals(
            listOf(RingPart(10, 10), RingPart(0, 10), RingPart(0, 0), RingPart(0, 0), RingPart(0, 0)),
            LearningPolicy.rings(total = 120, learned = 110, size = 10).parts,
        )
        // A ring size outside 1..100 falls back to 10; learned beyond total stays in the last group.
        val clamped = LearningPolicy.rings(total = 30, learned = 99, size = 0)
        assertEquals(1, clamped.blocks)
        // With size 10, the 30 cards make three full rings; learned is held to 30, so all three
        // are full and the last two rings are empty.
        assertEquals(listOf(RingPart(10, 10), RingPart(10, 10), RingPart(10, 10), RingPart(0, 0), RingPart(0, 0)), clamped.parts)
        // An empty book still has one group.
        assertEquals(1, LearningPolicy.rings(total = 0, learned = 0, size = 10).blocks)
    }

    @Test
    fun typedAnswersCompareIgnoringWidthCaseApostrophesAndSpaces() {
        // Full-width letters, a curly apostrophe, case and extra spaces are all normalised before
        // comparing.
        assertTrue(LearningPolicy.correct("  Ｉｔ’s   OK ", "it's ok"))
        // A missing apostrophe still fails: apostrophes are normalised, not dropped.
        assertFalse(LearningPolicy.correct("its ok", "it's ok"))
    }

    @Test
    fun cardBackSplitsTheEnglishLineOnlyWhenItMatches() {
        assertEquals(
            DefinitionPresentation("adj. 有韧性的", "resilient"),
            DefinitionPresentation.from("adj. 有韧性的\nEN · resilient", "resilient"),
        )
        // When the EN line does not match the answer, the whole text stays on the back and the
        // English part is empty.
        assertEquals(DefinitionPresentation("苹果\nEN · pear", ""), DefinitionPresentation.from("苹果\nEN · pear", "apple"))
    }

    @Test
    fun deviceFallbackOnlyForTransientFailuresOfTheSameCard() {
        val context = SpeechContext("http://127.0.0.1:1", "u1", "d1", "c1")
        // No status, a timeout, rate limiting and server errors all count as transient and allow
        // the device voice.
        listOf(null, 408, 429, 500, 503).forEach { status ->
            assertTrue("$status", SpeechAudioPolicy.mayUseDeviceFallback(status, context, context))
        }
        // Client errors such as 400, 401 and 404 do not allow it.
        listOf(400, 401, 404).forEach { status ->
            assertFalse("$status", SpeechAudioPolicy.mayUseDeviceFallback(status, context, context))
        }
        // A failure reported for another card, c2, never switches the current card to the device
        // voice.
        assertFalse(SpeechAudioPolicy.mayUseDeviceFallback(null, context, context.copy(card = "c2")))
        val guest = context.copy(owner = null)
        // A context without an owner is refused unless the guest flag is passed.
        assertFalse(SpeechAudioPolicy.mayUseDeviceFallback(null, guest, guest))
        assertTrue(SpeechAudioPolicy.mayUseDeviceFallback(null, guest, guest, guest = true))
    }

    @Test
    fun onlineAudioMustBeMp3() {
        // An ID3 tag at the start, or an MPEG frame header starting 0xFF 0xFB, counts as MP3.
        assertTrue(SpeechAudioPolicy.valid("ID3abc".toByteArray()))
        assertTrue(SpeechAudioPolicy.valid(byteArrayOf(0xff.toByte(), 0xfb.toByte(), 0x90.toByte())))
        assertFalse(SpeechAudioPolicy.valid("{\"error\":1}".toByteArray()))
        // "ID" alone is too short to be an ID3 tag, so it is rejected like the JSON error body.
        assertFalse(SpeechAudioPolicy.valid("ID".toByteArray()))
        // A rejected clip leaves the player untouched: no status is reported.
        val statuses = mutableListOf<String>()
        val player = NativeSpeechPlayer({}, { statuses += it })
        // runCatching allows play to throw on the rejected bytes; what matters is that no status
        // was reported.
        runCatching { player.play("<html>".toByteArray()) }
        assertTrue(statuses.isEmpty())
    }

    @Test
    fun deviceExampleNeedsAnOfflineVoiceOfTheLanguage() {
        assertEquals("设备朗读尚未准备好，请稍后重试", speakDeviceExample(null, "Hello.", "en-US", "e1"))
        val engine = TextToSpeech(RuntimeEnvironment.getApplication()) {}
        // An engine with no language available for en-US gives the missing-language message.
        assertEquals("设备缺少例句语言的语音，请检查系统朗读设置", speakDeviceExample(engine, "Hello.", "en-US", "e1"))
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        ShadowTextToSpeech.addVoice(Voice("net", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, emptySet()))
        // The only en-US voice needs the network, so there is still no offline voice.
        assertEquals("设备缺少该语言的离线语音，请在系统设置中下载", speakDeviceExample(engine, "Hello.", "en-US", "e1"))
        ShadowTextToSpeech.addVoice(Voice("local", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        // An offline en-GB voice is accepted for en-US; null means the example was spoken.
        assertNull(speakDeviceExample(engine, "Hello.", "en-US", "e1"))
        assertEquals("Hello.", shadowOf(engine).lastSpokenText)
        assertEquals("local", shadowOf(engine).currentVoice.name)
    }
}
