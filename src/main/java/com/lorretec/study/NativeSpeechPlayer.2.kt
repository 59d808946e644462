package com.lorretec.study

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale

/**
 * Returns null once the utterance is queued; otherwise a user-facing message saying why playback
 * could not start.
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
    val voice = localized.firstOrNull { it.locale.country == locale.country } ?: localized.firstOrNull()
    ?: return "设备缺少该语言的离线语音，请在系统设置中下载"
    if (engine.setVoice(voice) != TextToSpeech.SUCCESS) return "例句暂时无法播放，请检查系统朗读设置"
    // QUEUE_FLUSH drops anything still speaking or queued, so only this example plays.
    return if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.SUCCESS) null
        else "例句暂时无法播放，请检查系统朗读设置"
}
