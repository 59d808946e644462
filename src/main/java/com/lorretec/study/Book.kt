package com.lorretec.study

// 词库/教材定义
data class Book(val id: String, val title: String, val subtitle: String, val count: Int, val sample: Boolean, val owned: Boolean = false, val learned: Int = 0, val trackId: String = "", val scopeLearned: Int = 0, val scopeTotal: Int = 0, val unitNames: List<String> = emptyList(), val lastStudiedAt: Long = 0L, val languageCode: String = "", val languageName: String = "", val level: String = "", val description: String = "", val definitionLanguage: String = "zh-CN", val coverage: BookContentCoverage? = null, val partialCoverage: Boolean = false, val sourceCount: Int = 0)
