/*
 * Immutable value of two integers, done and size.
 */
package com.lorretec.study

data class RingPart(
    val done: Int,
    val size: Int,
)
