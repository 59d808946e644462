/*
 * Holds one week's activity totals between two date strings, including how many days were active.
 */
package com.lorretec.study

data class ActivityWeek(
    val startDate: String,
    val endDate: String,
    val unique: Int,
    val attempts: Int,
    val activeDays: Int,
    val retention: Int = 0
)
