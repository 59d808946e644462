/*
 * Immutable unit record with an id, a name and total and learned counts.
 */
package com.lorretec.study

data class StudyUnit(val id: String, val name: String, val total: Int, val learned: Int)
