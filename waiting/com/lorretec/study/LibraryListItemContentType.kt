/*
 * Maps a list index to the content type of that library list item.
 */
package com.lorretec.study

class LibraryListItemContentType(
    private val contentType: (LibraryListItem) -> Any?,
    private val items: List<LibraryListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
