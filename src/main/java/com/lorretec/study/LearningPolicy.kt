/*
 * Checks typed answers against expected ones after normalizing both, and splits learning progress
 * into sets of five rings for display.
 */
package com.lorretec.study

import java.text.Normalizer
import java.util.Locale

object LearningPolicy {
    /**
     * NFKC folds compatibility forms such as full-width letters, the curly apostrophe becomes a
     * straight one, whitespace runs collapse, and Locale.ROOT keeps lowercasing
     * locale-independent.
     */
    private fun normalizeForCompare(input: String): String = Normalizer
        .normalize(input, Normalizer.Form.NFKC)
        .trim()
        .replace('’', '\'')
        .replace(Regex("\\s+"), " ")
        .lowercase(Locale.ROOT)

    fun correct(input: String, answer: String): Boolean = normalizeForCompare(input) == normalizeForCompare(answer)

    fun rings(total: Int, learned: Int, size: Int): RingGroup {
        // A size outside 1..100 falls back to 10; e.g. total 120, learned 57, n 10 gives capacity
        // 50, 3 sets, current set 1, first ring 7 of 10.
        val n = size.takeIf { it in 1..100 } ?: 10
        val safeTotal = total.coerceAtLeast(0)
        val safeLearned = learned.coerceIn(0, safeTotal)
        val capacity = n * 5
        val setCount = ((safeTotal + capacity - 1) / capacity).coerceAtLeast(1)
        // Caps the index when learned fills the last set exactly, e.g. total 50, learned 50 gives
        // 1, kept at 0.
        val currentSet = (safeLearned / capacity).coerceAtMost(setCount - 1)
        return RingGroup(
            currentSet + 1,
            setCount,
            List(5) { index ->
                val setStart = currentSet * capacity
                val start = setStart + index * n
                val size = (safeTotal - start).coerceIn(0, n)
                RingPart((safeLearned - start).coerceIn(0, size), size)
            }
        )
    }
}
