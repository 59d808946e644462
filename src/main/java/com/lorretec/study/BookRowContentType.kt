/*
 * Maps a row index to the content type of that book row.
 */
package com.lorretec.study

class BookRowContentType(
    private val contentType: (List<Book>) -> Any?,
    private val items: List<List<Book>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
