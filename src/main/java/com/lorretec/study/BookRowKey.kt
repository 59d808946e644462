/*
 * Maps a row index to the key computed for that book row.
 */
package com.lorretec.study

class BookRowKey(
    private val key: (List<Book>) -> Any?,
    private val items: List<List<Book>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
