package com.lorretec.study

/**
 * Carries an import's token, name, counts, warnings, base, owner and optional mode.
 */
data class ImportPreview(
    val token: String, val name: String, val cards: Int, val decks: Int,
    val media: Int, val warnings: String, val base: String, val owner: String,
    val mode: String? = null
)
