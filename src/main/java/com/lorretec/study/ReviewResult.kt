/*
 * Pairs a ReviewReceipt with a StudySession that may be null.
 */
package com.lorretec.study

data class ReviewResult(
    val receipt: ReviewReceipt,
    val study: StudySession?,
)
