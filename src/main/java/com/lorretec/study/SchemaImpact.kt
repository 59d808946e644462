package com.lorretec.study

/** What a note schema change does, as the server previews or saves it. */
data class SchemaImpact(val affectedCards: Int, val added: Int, val removed: Int, val warnings: String, val removedFields: Int)
