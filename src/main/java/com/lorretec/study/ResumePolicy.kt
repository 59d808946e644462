/*
 * Picks the owned book matching the saved id, else the owned book studied most recently; returns
 * null when no book is owned.
 */
package com.lorretec.study

object ResumePolicy {
    fun book(books: List<Book>, saved: String?): Book? {
        val owned = books.filter(Book::owned)
        return owned.firstOrNull { it.id == saved } ?: owned.maxByOrNull { it.lastStudiedAt }
    }
}
