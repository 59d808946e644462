package com.lorretec.study

import org.json.JSONArray
import org.json.JSONObject

class LibraryRepository(
    private val api: ApiClient,
    private val offline: NativeOffline,
) {
    // ----- study session -----
    suspend fun selectUnits(
        book: Book,
        owner: String,
        revision: Int,
        selected: Set<String>,
        ringSize: Int,
        groupMode: String?,
        groupSize: Int?,
    ): StudySession? {
        // In offline mode the plan is handed to the native side and no session is returned, so a
        // null here does not mean the server sent nothing.
        if (offlineActive) {
            offline.plan(server, owner, book.id, selected, ringSize, groupMode, groupSize)
            return null
        }
        val body = JSONObject()
            .put("deckId", book.id).put("revision", revision)
            .put("unitIds", JSONArray(selected.toList()))
            .put("ringSize", ringSize).put("renderer", "static-v1")
        // groupMode and groupSize are left out of the body when absent, never sent as null.
        if (!groupMode.isNullOrBlank()) body.put("groupMode", groupMode)
        if (groupSize != null) body.put("groupSize", groupSize)
        // The cast throws ClassCastException if the response is not a JSON object.
        val json = api.request(server, "/api/mobile/study-plan", "POST", body, owner) as JSONObject
        // A response without "study" yields null, whereas the other calls throw JSONException when
        // it is missing.
        return json.optJSONObject("study")?.let { study(it, book.id, owner) }
    }

    suspend fun undoLastReview(book: Book, owner: String, revision: Int, requestId: String?): StudySession {
        val body = JSONObject().put("deckId", book.id).put("revision", revision).put("renderer", "static-v1")
        if (!requestId.isNullOrBlank()) body.put("requestId", requestId)
        val json = api.request(server, "/api/mobile/review-undo", "POST", body, owner) as JSONObject
        return study(json.getJSONObject("study"), book.id, owner)
    }

    suspend fun scheduleCard(book: Book, owner: String, revision: Int, cardId: String, mode: String): StudySession {
        val body = JSONObject().put("deckId", book.id).put("cardId", cardId).put("mode", mode)
            .put("revision", revision).put("renderer", "static-v1")
        val json = api.request(server, "/api/mobile/card-schedule", "POST", body, owner) as JSONObject
        return study(json.getJSONObject("study"), book.id, owner)
    }

    suspend fun createCustomCard(
        owner: String,
        revision: Int,
        deckId: String,
        deckName: String,
        front: String,
        back: String,
        example: String,
        lang: String,
        imageData: String? = null,
        cardId: String? = null,
    ): DeckOverview {
        val body = JSONObject().put("revision", revision).put("deckId", deckId).put("deckName", deckName)
            .put("front", front).put("back", back).put("example", example)
            .put("lang", lang)
        if (!cardId.isNullOrBlank()) body.put("cardId", cardId)
        if (!imageData.isNullOrBlank()) body.put("imageData", imageData)
        val json = api.request(server, "/api/mobile/custom-card", "POST", body, owner) as JSONObject
        return overview(json.getJSONObject("overview"), owner)
    }

    /** 词典查询。 */
    suspend fun lookupDictionary(
        owner: String,
        word: String,
        lang: String = "",
    ): DictLookupResult {
        // The word is trimmed and URL-encoded, and lang is appended only when it is not blank.
        val q = java.net.URLEncoder.encode(word.trim(), "UTF-8")
        val langParam = if (lang.isNotBlank()) "&lang=${java.net.URLEncoder.encode(lang.trim(), "UTF-8")}" else ""
        val json = api.request(server, "/api/mobile/dictionary/lookup?q=$q$langParam", "GET", null, owner) as JSONObject
        // 解析跨语言释义 — 显示前 2 条替代释义，带来源语言标签
        val alternatives = json.optJSONArray("alternatives")
        val glosses = buildString {
            if (alternatives != null) {
                // At most two alternatives are used. Missing entries and blank glosses are skipped
                // without filling their slot.
                for (i in 0 until minOf(2, alternatives.length())) {
                    val it = alternatives.optJSONObject(i) ?: continue
                    // Only the primary language subtag is kept, so "en-US" becomes "EN" and "ja"
                    // becomes "JA".
                    val srcLang = it.optString("lang", "").substringBefore("-").uppercase()
                    val back = it.optString("back", "")
                    if (back.isBlank()) continue
                    // The separator goes only between entries, e.g. EN「apple」、JA「りんご」.
                    if (isNotEmpty()) append("、")
                    append("$srcLang「$back」")
                }
            }
        }
        return DictLookupResult(
            found = json.optBoolean("found", false),
            front = json.optString("front", ""),
            back = json.optString("back", ""),
            example = json.optString("example", ""),
            lang = json.optString("lang", ""),
            sourceTitle = json.optString("sourceTitle", ""),
            crossLangMatch = json.optBoolean("crossLangMatch", false),
            parallelGlosses = glosses,
        )
    }

    /** 批量添加卡片 — 一次提交多个条目（最多 500 条）。 */
    suspend fun batchCreateCards(
        owner: String,
        revision: Int,
        deckId: String,
        deckName: String,
        lang: String,
        items: List<Triple<String, String, String>>,
    ): Pair<DeckOverview, Int> {
        val arr = JSONArray()
        // Only the first 500 items are sent. Anything beyond that is dropped silently.
        items.take(500).forEach { (front, back, example) ->
            arr.put(
                JSONObject()
                    .put("front", front)
                    .put("back", back)
                    .put("example", example)
            )
        }
        val body = JSONObject()
            .put("revision", revision)
            .put("deckId", deckId)
            .put("deckName", deckName)
            .put("lang", lang)
            .put("items", arr)
        val json = api.request(server, "/api/mobile/custom-cards/batch", "POST", body, owner) as JSONObject
        // If the response has no addedCount, the size of the list passed in is reported instead.
        val count = json.optInt("addedCount", items.size)
        // The overview comes from a separate overview(owner) call, not from the batch response.
        val overview = overview(owner)
        return Pair(overview, count)
    }

    /** 牌组推迟。 */
    suspend fun postponeDeck(owner: String, revision: Int, deckId: String, days: Int): Int {
        val body = JSONObject().put("revision", revision).put("deckId", deckId).put("days", days)
        val json = api.request(server, "/api/mobile/scheduler-postpone", "POST", body, owner) as JSONObject
        // Returns 0 when the server omits postponedCount.
        return json.optInt("postponedCount", 0)
    }
}
