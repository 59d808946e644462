/*
 * Immutable value of three strings: kind, message and confirm text.
 */
package com.lorretec.study

data class RightsInput(
    val kind: String,
    val message: String,
    val confirm: String,
)
