/*
 * Immutable value holding one card's challenge answer, token and request id.
 */
package com.lorretec.study

data class PendingChallenge(val server: String, val owner: String, val deckId: String, val cardId: String, val mode: String, val token: String, val answer: String, val requestId: String)
