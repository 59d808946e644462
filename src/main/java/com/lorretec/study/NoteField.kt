/*
 * Holds one note field's name, optional from index and text value.
 */
package com.lorretec.study

data class NoteField(val name: String, val from: Int?, val value: String)
