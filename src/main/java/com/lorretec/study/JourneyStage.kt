package com.lorretec.study

/** 学习旅程中的一个阶段及其所需数量、是否已达到。 */
data class JourneyStage(val name: String, val required: Int, val reached: Boolean)
