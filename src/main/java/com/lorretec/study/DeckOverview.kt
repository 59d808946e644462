/*
 * Holds a book list with revision, today and goal counts, plus an optional profile.
 */
package com.lorretec.study

internal data class DeckOverview(
    val books: List<Book>,
    val revision: Int,
    val today: Int,
    val goal: Int,
    val profile: PersonalProfile? = null
)
