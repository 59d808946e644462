/*
 * Maps a list index to the content type of the book at that index.
 */
package com.lorretec.study

private class BookContentTypeFunction(
    private val contentType: (Book) -> Any?,
    private val items: List<Book>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
