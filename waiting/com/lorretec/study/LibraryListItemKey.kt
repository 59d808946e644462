/*
 * Maps a list index to the key of that library list item.
 */
package com.lorretec.study

class LibraryListItemKey(
    private val key: (LibraryListItem) -> Any?,
    private val items: List<LibraryListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
