/*
 * Immutable record of one deck's identity, name, category, and learned out of total.
 */
package com.lorretec.study

data class DeckProgressItem(
    val id: String,
    val name: String,
    val category: String,
    val learned: Int,
    val total: Int
)
