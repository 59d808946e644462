/*
 * Holds one meaning as an immutable pair of pos and body strings.
 */
package com.lorretec.study

data class ParsedMeaning(val pos: String, val body: String)
