/*
 * Immutable value holding an origin string, an optional owner and an online flag.
 */
package com.lorretec.study

data class RightsContext(
    val origin: String,
    val owner: String?,
    val online: Boolean,
)
