/*
 * Pure speech rules: language labels, which text to speak, context matching, when device fallback
 * is allowed, and a size-and-header check on audio bytes.
 */
package com.lorretec.study

internal object SpeechAudioPolicy {
    const val maxBytes = 8 * 1024 * 1024

    /**
     * Matching ignores case, so "ZH-CN" hits the Chinese label; an unknown non-blank code comes
     * back as given, and a blank one gets a placeholder.
     */
    fun label(language: String): String = when (language.lowercase()) {
        "zh", "zh-cn" -> "中文 · 普通话"
        "en" -> "英语"
        "en-us" -> "英语 · 美式"
        "en-gb" -> "英语 · 英式"
        "ja", "ja-jp" -> "日语"
        "ko", "ko-kr" -> "韩语"
        "fr", "fr-fr" -> "法语"
        "de", "de-de" -> "德语"
        "es", "es-es" -> "西班牙语"
        else -> language.ifBlank { "语种未标注" }
    }

    fun accepts(expected: SpeechContext, actual: SpeechContext): Boolean =
        expected.owner != null && expected == actual

    /**
     * The kana reading wins only when trusted, lang is exactly "ja-JP" (case-sensitive, unlike
     * label) and reading is 1 to 200 kana, long-mark, dot or whitespace characters; otherwise
     * front.
     */
    fun text(
        front: String,
        reading: String,
        lang: String,
        trusted: Boolean = true
    ): String = if (trusted && lang == "ja-JP" && reading.isNotBlank() && reading.length <= 200 &&
        reading.matches(Regex("[ぁ-ゖァ-ヺー・\\s]+"))
    ) reading else front

    fun mayUseDeviceFallback(
        status: Int?,
        expected: SpeechContext,
        actual: SpeechContext,
        guest: Boolean = false
    ): Boolean {
        // A guest context with no owner can match here, although accepts alone rejects it.
        val sameContext = accepts(expected, actual) ||
            (guest && expected.owner == null && expected == actual)
        // Example: matching contexts with status 503 give true, but with 404 give false.
        return sameContext && (status == null || status == 408 || status == 429 || status >= 500)
    }

    // Accepts data starting with an ID3 tag or an MPEG audio frame sync.
    fun valid(bytes: ByteArray): Boolean =
        bytes.size in 3..maxBytes &&
            ((bytes[0] == 'I'.code.toByte() && bytes[1] == 'D'.code.toByte() && bytes[2] == '3'.code.toByte()) ||
                (bytes[0].toInt() and 0xff == 0xff && bytes[1].toInt() and 0xe0 == 0xe0))
}
