/*
 * Immutable value of block and blocks integers plus a list of RingPart.
 */
package com.lorretec.study

data class RingGroup(
    val block: Int,
    val blocks: Int,
    val parts: List<RingPart>,
)
