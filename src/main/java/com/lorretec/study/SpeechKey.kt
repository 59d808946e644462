/*
 * Internal value whose generated equality and hash cover context, language, text and the example
 * flag together.
 */
package com.lorretec.study

internal data class SpeechKey(
    val context: SpeechContext,
    val language: String,
    val text: String,
    val example: Boolean
)
