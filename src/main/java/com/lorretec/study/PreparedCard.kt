/*
 * Immutable value pairing rendered card HTML with keyed image bytes, keyed MIME types and an
 * optional comparison.
 */
package com.lorretec.study

internal data class PreparedCard(val html: String, val images: Map<String, ByteArray>, val comparison: TypedComparison?, val mimes: Map<String, String>)
