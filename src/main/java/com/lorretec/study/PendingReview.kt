/*
 * Immutable value holding one card's rating, revision, schedule token and request id.
 */
package com.lorretec.study

data class PendingReview(val server: String, val owner: String, val deckId: String, val cardId: String, val rating: String, val requestId: String, val revision: Int, val scheduleToken: String)
