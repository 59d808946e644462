package com.lorretec.study

// 词典查询结果
data class DictLookupResult(
    val found: Boolean,
    val front: String = "",
    val back: String = "",
    val example: String = "",
    val lang: String = "",
    val sourceTitle: String = "",
    val crossLangMatch: Boolean = false,
    val altSummary: String = "",
    // 出错时的可读原因
    val errorMessage: String? = null,
    // 鉴权已失效
    val authExpired: Boolean = false
)
