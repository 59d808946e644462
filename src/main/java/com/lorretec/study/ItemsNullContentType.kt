package com.lorretec.study

// Default content type for list items: every item maps to null.
private class ItemsNullContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every item gets the same null content type.
     */
    override fun invoke(ignoredItem: Any?): Any? = null
}
