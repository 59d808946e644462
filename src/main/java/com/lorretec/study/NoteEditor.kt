/*
 * Gathers an edited note's deck, card, fields, templates, styling and tags and serialises them
 * into one JSON request body, with field values sent as a separate array in field order.
 */
package com.lorretec.study

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * requestId defaults to a fresh UUID, but copy() keeps the existing one.
 */
data class NoteEditor(
    val deck: String,
    val card: String,
    val revision: Int,
    val fields: List<NoteField>,
    val templates: List<NoteTemplate>,
    val css: String,
    val tags: String,
    val cloze: Boolean,
    val requestId: String = UUID.randomUUID().toString(),
    val impact: SchemaImpact? = null
) {
    /**
     * A null from becomes JSON null; confirm fills confirmDelete.
     */
    fun body(confirm: Boolean = false): JSONObject = JSONObject()
        .put("deckId", deck)
        .put("cardId", card)
        .put("revision", revision)
        .put("requestId", requestId)
        .put("fields", JSONArray().apply { fields.forEach { put(JSONObject().put("name", it.name).put("from", it.from ?: JSONObject.NULL)) } })
        .put("templates", JSONArray().apply { templates.forEach { put(JSONObject().put("name", it.name).put("from", it.from ?: JSONObject.NULL).put("qfmt", it.question).put("afmt", it.answer)) } })
        .put("values", JSONArray(fields.map { it.value }))
        .put("css", css)
        .put("tags", tags)
        .put("confirmDelete", confirm)
}
