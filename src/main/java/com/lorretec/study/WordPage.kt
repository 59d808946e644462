/*
 * Bundles one page of Word items with paging counts and a version string.
 */
package com.lorretec.study

/**
 * As a data class, equality and copy cover all five fields.
 */
data class WordPage(
    val items: List<Word>,
    val page: Int,
    val pages: Int,
    val total: Int,
    val version: String
)
