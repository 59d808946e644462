/*
 * Immutable statistics record where every field has a default, so StatsInsights() gives zero
 * counts and averages.
 */
package com.lorretec.study

data class StatsInsights(
    val activeDays30: Int = 0,
    val bestDayUnique: Int = 0,
    val bestDayDate: String = "",
    val thisWeekUnique: Int = 0,
    val lastWeekUnique: Int = 0,
    val weekSum7: Int = 0,
    val avgDaily7: Double = 0.0,
    val totalDecks: Int = 0,
    val learnedDecks: Int = 0
)
