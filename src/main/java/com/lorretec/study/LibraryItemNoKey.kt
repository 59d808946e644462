/*
 * Function object that returns null for every library triple it receives.
 */
package com.lorretec.study

object LibraryItemNoKey : (Triple<String, String, String>) -> Nothing? {
    override fun invoke(item: Triple<String, String, String>): Nothing? = null
}
