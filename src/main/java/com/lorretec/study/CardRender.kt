package com.lorretec.study

import java.io.File

/** A rendered card face: its HTML, the files of its resources and their types, both by hash. */
data class CardRender(val html: String, val images: Map<String, File>, val comparison: TypedComparison?, val mimes: Map<String, String>)
