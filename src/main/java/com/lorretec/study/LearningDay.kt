package com.lorretec.study

/** 按日汇总的一天。 */
data class LearningDay(val date: String, val unique: Int, val attempts: Int)
