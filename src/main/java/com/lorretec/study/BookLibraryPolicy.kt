/*
 * Filters and orders the book catalog for display, after overlaying each public book with the
 * learned count of the owned copy that tracks it. visible relies on BookPresentation for text
 * matching, language, level and sort keys, so its filters agree with the labels shown for each
 * book.
 */
package com.lorretec.study

internal object BookLibraryPolicy {
    /**
     * Pairs of sort key and display label; the keys are the values visible handles for sort.
     */
    val sorting = listOf(
        "catalog" to "目录顺序",
        "title" to "词书名称",
        "size" to "卡片数量",
        "progress" to "学习进度"
    )

    fun withProgress(publicBooks: List<Book>, ownedBooks: List<Book>): List<Book> {
        // Owned books with a blank trackId are dropped; when two share a trackId, associateBy
        // keeps the last one.
        val learned = ownedBooks
            .filter { it.trackId.isNotBlank() }
            .associateBy { it.trackId }

        // A public book whose id matches no owned trackId gets learned = 0.
        return publicBooks.map { book -> book.copy(learned = learned[book.id]?.learned ?: 0) }
    }

    fun visible(
        source: List<Book>,
        query: String,
        language: String,
        level: String,
        sort: String
    ): List<Book> {
        // A blank language or level turns that filter off; level accepts either the exact level or
        // its bucket, so "N3" and "JLPT（N1–N5）" both keep a book at level N3.
        val result = source.filter { book ->
            BookPresentation.matches(book, query) &&
                (language.isBlank() || BookPresentation.language(book) == language) &&
                (level.isBlank() || BookPresentation.level(book) == level || BookPresentation.levelBucket(book) == level)
        }

        // Each sort breaks ties by id so equal keys keep a fixed order; an unknown sort value
        // returns the filtered list in source order.
        return when (sort) {
            "title" -> result.sortedWith(compareBy<Book> { BookPresentation.key(it.title) }.thenBy { it.id })
            "size" -> result.sortedWith(compareByDescending<Book> { it.count }.thenBy { it.id })
            // Learned share of the cards; empty books count as no progress
            "progress" -> result.sortedWith(
                compareByDescending<Book> { if (it.count > 0) it.learned.toDouble() / it.count else 0.0 }
                    .thenBy { it.id }
            )
            else -> result
        }
    }
}
