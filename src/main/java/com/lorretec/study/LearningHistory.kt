package com.lorretec.study

/** 单条学习记录。 */
data class LearningHistory(
    val front: String, val deck: String, val at: Long, val rating: String
)
