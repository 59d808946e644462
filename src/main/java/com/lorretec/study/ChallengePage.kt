/*
 * State of one challenge round: questions, current position, score, save and feedback flags, and
 * last request id.
 */
package com.lorretec.study

data class ChallengePage(
    val deckId: String,
    val mode: String,
    val total: Int,
    val done: Int,
    val items: List<ChallengeQuestion>,
    val index: Int = 0,
    val correctCount: Int = 0,
    val saved: Boolean = false,
    val feedback: Boolean? = null,
    val lastRequestId: String = ""
)
