/*
 * Holds the outcome of comparing a provided answer with the expected one.
 */
package com.lorretec.study

data class TypedComparison(val correct: Boolean, val provided: String, val expected: String)
