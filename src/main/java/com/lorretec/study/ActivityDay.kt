/*
 * Holds one day's activity counts; retention defaults to zero when omitted.
 */
package com.lorretec.study

data class ActivityDay(
    val date: String,
    val unique: Int,
    val attempts: Int,
    val retention: Int = 0
)
