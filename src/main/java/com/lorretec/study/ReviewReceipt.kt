/*
 * This is the server's answer about a submitted review, checked field by field in
 * ReviewPolicy.acknowledges.
 */
package com.lorretec.study

data class ReviewReceipt(
    val found: Boolean,
    val owner: String,
    val requestId: String,
    val deckId: String = "",
    val cardId: String = "",
    val rating: String = "",
)
