/*
 * One question in a round: prompt, hint, answer, kind, token, language and answer options.
 */
package com.lorretec.study

data class ChallengeQuestion(
    val id: String,
    val mode: String,
    val prompt: String,
    val hint: String,
    val answer: String,
    val kind: String,
    val token: String,
    val lang: String,
    val options: List<String>
)
