/*
 * Plays audio bytes held in memory through MediaPlayer, and separately speaks text with the device
 * text-to-speech engine. Each play first tears down the previous player and source. Every listener
 * then checks that its player is still the current one, so callbacks from a replaced player are
 * ignored. stop detaches the listeners, releases the player, wipes the byte buffer and reports an
 * empty status.
 */
package com.lorretec.study

import android.media.MediaDataSource
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale

internal class NativeSpeechPlayer(
    private val onError: () -> Unit,
    private val onStatus: (String) -> Unit = {},
) {
    // Serves MediaPlayer reads straight from the byte array. The methods are synchronized so close
    // cannot wipe or swap the array in the middle of a read.
    private class MemorySource(private var bytes: ByteArray) : MediaDataSource() {
        @Synchronized override fun getSize(): Long = bytes.size.toLong()
        @Synchronized override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            // Returning -1 signals end of data; with 10 bytes, position 10 returns -1.
            if (position < 0 || position >= bytes.size) return -1
            val index = position.toInt()
            // The count is clamped to the remaining bytes; with 10 bytes, position 8 and size 4,
            // it copies 2.
            val count = minOf(size, bytes.size - index)
            bytes.copyInto(buffer, offset, index, index + count)
            return count
        }
        /**
         * This zero-fills the same array that was passed to play, not a copy. Reads after close
         * then return -1.
         */
        @Synchronized override fun close() { bytes.fill(0); bytes = ByteArray(0) }
    }
    private var player: MediaPlayer? = null
    private var source: MemorySource? = null

    fun stop() {
        player?.setOnPreparedListener(null)
        player?.setOnCompletionListener(null)
        player?.setOnErrorListener(null)
        // A failing release is ignored, so the fields below are still cleared.
        runCatching { player?.release() }
        player = null
        source?.close()
        source = null
        onStatus("")
    }

    fun play(bytes: ByteArray) {
        if (!SpeechAudioPolicy.valid(bytes)) throw IllegalArgumentException("朗读音频格式无效")
        stop()
        val memory = MemorySource(bytes)
        source = memory
        val next = MediaPlayer()
        player = next
        try {
            next.setDataSource(memory)
            // The identity check drops a late prepare from a player that stop or a newer play has
            // already replaced.
            next.setOnPreparedListener { if (player === it) { it.start(); onStatus("正在播放") } }
            // stop emits an empty status first, which the finished status then overwrites.
            next.setOnCompletionListener { if (player === it) { stop(); onStatus("播放完毕") } }
            next.setOnErrorListener { mediaPlayer, _, _ ->
                if (player === mediaPlayer) {
                    stop()
                    onStatus("播放失败")
                    onError()
                }
                // Returning true marks the error as handled, so MediaPlayer does not also invoke
                // the completion listener.
                true
            }
            next.prepareAsync()
        } catch (error: Exception) {
            stop()
            throw error
        }
    }
}

/**
 * Returns null when speech was queued, otherwise a user-facing message describing why it was not.
 */
internal fun speakDeviceExample(
    engine: TextToSpeech?,
    text: String,
    language: String,
    utteranceId: String
): String? {
    if (engine == null) return "设备朗读尚未准备好，请稍后重试"
    val locale = Locale.forLanguageTag(language)
    val languageResult = engine.setLanguage(locale)
    if (languageResult == TextToSpeech.LANG_MISSING_DATA ||
        languageResult == TextToSpeech.LANG_NOT_SUPPORTED
    ) return "设备缺少例句语言的语音，请检查系统朗读设置"
    // Only offline voices of the requested language; prefer one matching the country too.
    val localized = engine.voices.orEmpty().filter {
        !it.isNetworkConnectionRequired && it.locale.language == locale.language
    }
    // For the tag "en-GB" with offline en-US and en-GB voices, en-GB is chosen; with only en-US
    // available, that voice is used.
    val voice = localized.firstOrNull { it.locale.country == locale.country } ?: localized.firstOrNull()
    ?: return "设备缺少该语言的离线语音，请在系统设置中下载"
    if (engine.setVoice(voice) != TextToSpeech.SUCCESS) return "例句暂时无法播放，请检查系统朗读设置"
    // QUEUE_FLUSH drops any utterance still queued or playing before speaking this text.
    return if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.SUCCESS) null
        else "例句暂时无法播放，请检查系统朗读设置"
}
