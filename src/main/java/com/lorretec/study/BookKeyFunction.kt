/*
 * Maps a list index to the key of the book stored there.
 */
package com.lorretec.study

private class BookKeyFunction(
    private val key: (Book) -> Any,
    private val items: List<Book>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
