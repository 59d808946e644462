/*
 * Content type lambda that gives null for every item.
 */
package com.lorretec.study

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
