/*
 * Result tied to a request id, flagging cancellation and correctness.
 */
package com.lorretec.study

data class ChallengeReceipt(val requestId: String, val cancelled: Boolean, val correct: Boolean)
