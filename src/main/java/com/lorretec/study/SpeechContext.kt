/*
 * Immutable value of one required origin and three nullable fields, equal only when all four
 * match.
 */
package com.lorretec.study

data class SpeechContext(
    val origin: String,
    val owner: String?,
    val deck: String?,
    val card: String?
)
