/*
 * Immutable study session snapshot holding words, counts, units and selected unit IDs; only the
 * grouping fields have defaults, sequential and 30.
 */
package com.lorretec.study

data class StudySession(
    val revision: Int,
    val items: List<Word>,
    val total: Int,
    val fresh: Int,
    val learning: Int,
    val review: Int,
    val learned: Int,
    val scopeTotal: Int,
    val unsupported: Int,
    val units: List<StudyUnit>,
    val selectedUnitIds: Set<String>,
    val ringSize: Int,
    val groupMode: String = "sequential",
    val groupSize: Int = 30
)
