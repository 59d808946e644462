/*
 * Exception carrying only an integer status, with no message or cause set.
 */
package com.lorretec.study

class RightsFailure(
    val status: Int,
) : Exception()
