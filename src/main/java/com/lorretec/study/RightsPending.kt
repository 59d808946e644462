/*
 * Immutable value pairing an id string with a signature string.
 */
package com.lorretec.study

data class RightsPending(
    val id: String,
    val signature: String,
)
