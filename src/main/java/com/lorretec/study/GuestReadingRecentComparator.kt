/*
 * Puts guest readings whose book id equals recent first; every other pair compares as equal.
 */
package com.lorretec.study

internal class GuestReadingRecentComparator(private val recent: String) : Comparator<GuestReading> {
    override fun compare(a: GuestReading, b: GuestReading) =
        compareValues(b.book.id == recent, a.book.id == recent)
}
