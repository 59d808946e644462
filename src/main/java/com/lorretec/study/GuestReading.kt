package com.lorretec.study

// 游客的阅读记录：哪本书，以及读到的位置
data class GuestReading(
    val book: Book,
    val seen: Int
)
