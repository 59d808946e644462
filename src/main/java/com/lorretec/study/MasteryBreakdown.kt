/*
 * Counts of learning, reviewing and mature cards, with an availability flag.
 */
package com.lorretec.study

data class MasteryBreakdown(
    val learning: Int = 0,
    val reviewing: Int = 0,
    val mature: Int = 0,
    val available: Boolean = true,
)
