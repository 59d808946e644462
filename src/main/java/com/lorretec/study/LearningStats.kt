/*
 * Bundles counts, streak, due count and per-day, per-stage and history lists into one immutable
 * value; later fields default to zero or empty, so callers may pass just the first eleven.
 */
package com.lorretec.study

data class LearningStats(
    val total: Int,
    val learned: Int,
    val today: Int,
    val attempts: Int,
    val streak: Int,
    val scopeLearned: Int,
    val scopeTotal: Int,
    val due: Int,
    val week: List<LearningDay>,
    val journey: List<JourneyStage>,
    val history: List<LearningHistory>,
    val retention: Int = 0,
    val mature: Int = 0,
    val heatmap: List<ActivityDay> = emptyList(),
    val weekly: List<ActivityWeek> = emptyList(),
    val mastery: MasteryBreakdown = MasteryBreakdown(),
    val insights: StatsInsights = StatsInsights(),
    val deckProgress: List<DeckProgressItem> = emptyList()
)
