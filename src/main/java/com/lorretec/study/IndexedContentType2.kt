package com.lorretec.study

class IndexedContentType2(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Always yields null, but still reads items, so an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
