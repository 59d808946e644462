/*
 * Holds one card template's name, optional from index, question and answer formats.
 */
package com.lorretec.study

data class NoteTemplate(val name: String, val from: Int?, val question: String, val answer: String)
