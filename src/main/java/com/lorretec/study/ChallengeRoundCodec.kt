/*
 * Converts a ChallengePage to and from a JSON string, and key derives a string from a deck and
 * mode pair. decode reverses encode field by field and rejects oversized, mismatched or
 * out-of-range input.
 */
package com.lorretec.study

import org.json.JSONArray
import org.json.JSONObject

object ChallengeRoundCodec {
    fun key(deck: String, mode: String): String =
        "challenge-v2:" + MediaPolicy.digest("$deck|$mode".toByteArray())

    fun encode(page: ChallengePage): String {
        val items = JSONArray()
        page.items.forEach {
            // Options are written as a JSON array in list order, and decode reads them back by
            // position.
            items.put(JSONObject().put("id", it.id).put("mode", it.mode).put("prompt", it.prompt).put("hint", it.hint).put("answer", it.answer).put("kind", it.kind).put("token", it.token).put("lang", it.lang).put("options", JSONArray(it.options)))
        }
        // decode reads these same field names back. It maps either an absent or a JSON-null
        // feedback to null.
        return JSONObject().put("deck", page.deckId).put("mode", page.mode).put("total", page.total).put("done", page.done).put("index", page.index).put("correct", page.correctCount).put("saved", page.saved).put("feedback", page.feedback).put("last", page.lastRequestId).put("items", items).toString()
    }

    fun decode(raw: String, deck: String, mode: String): ChallengePage {
        // Reject oversized payloads and rounds saved for another deck or mode
        require(raw.toByteArray().size <= 131_072)
        val root = JSONObject(raw)
        require(root.getString("deck") == deck && root.getString("mode") == mode)
        val array = root.getJSONArray("items")
        // Rounds are capped at 20 questions and each question at 4 options. Going over either
        // limit makes require throw IllegalArgumentException.
        require(array.length() <= 20)
        val items = (0 until array.length()).map {
            val row = array.getJSONObject(it)
            val options = row.getJSONArray("options")
            require(options.length() <= 4)
            ChallengeQuestion(
                row.getString("id"),
                row.getString("mode"),
                row.getString("prompt"),
                row.getString("hint"),
                row.getString("answer"),
                row.getString("kind"),
                row.getString("token"),
                row.getString("lang"),
                (0 until options.length()).map { offset -> options.getString(offset) }
            )
        }
        // Both index and correct may equal items.size: with 20 items, index 20 is allowed while 21
        // is rejected.
        require(root.getInt("index") in 0..items.size)
        require(root.getInt("correct") in 0..items.size)
        // last is read with optString, so a missing value does not throw, unlike the other fields
        // read with get methods.
        return ChallengePage(deck, mode, root.getInt("total"), root.getInt("done"), items, root.getInt("index"), root.getInt("correct"), root.getBoolean("saved"), if (root.has("feedback") && !root.isNull("feedback")) root.getBoolean("feedback") else null, root.optString("last"))
    }
}
