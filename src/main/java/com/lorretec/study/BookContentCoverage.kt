/*
 * Bundles a total with definition, pronunciation, example and audio counts; Book.coverage holds
 * one or null.
 */
package com.lorretec.study

data class BookContentCoverage(val total: Int, val definition: Int, val pronunciation: Int, val example: Int, val audio: Int)
