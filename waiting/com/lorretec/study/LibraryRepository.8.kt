package com.lorretec.study

import org.json.JSONObject

class LibraryRepository(
    private val api: ApiClient,
    private val offline: NativeOffline
) {

    private fun readBooks(json: JSONObject): List<Book> {
        val tracks = json.getJSONArray("tracks")
        // Retired tracks and tracks with a missing or zero cardCount are dropped.
        return (0 until tracks.length())
            .map { tracks.getJSONObject(it) }
            .filter { !it.optBoolean("retired") && it.optInt("cardCount") > 0 }
            .map { row ->
                val coverage = row.optJSONObject("contentCoverage")
                Book(
                    id = row.getString("id"),
                    title = row.getString("title"),
                    subtitle = row.optString("subtitle"),
                    available = row.getInt("cardCount"),
                    verifiedSample = row.optString("status") == "verified_sample",
                    sourceLanguage = row.optString("sourceLanguage", row.optString("lang")),
                    language = row.optString("language"),
                    level = row.optString("level"),
                    description = row.optString("description"),
                    definitionLanguage = row.optString("definitionLanguage", "zh-CN"),
                    contentCoverage = coverage?.let {
                        BookContentCoverage(
                            it.optInt("total"),
                            it.optInt("definition"),
                            it.optInt("pronunciation"),
                            it.optInt("example"),
                            it.optInt("audio")
                        )
                    },
                    gradedSelection = row.optString("status") == "graded_selection",
                    expectedWords = row.optJSONObject("coverage")?.optInt("expectedWords") ?: 0
                )
            }
    }

    suspend fun page(book: Book, pageNumber: Int, owner: String?): WordPage {
        // Page numbers start at 1.
        require(pageNumber > 0)
        // Page browsing has no offline path and throws while offline mode is active.
        check(!offlineActive) { "离线时请使用开始学习；逐页浏览需要联网" }
        val path = if (book.owned) {
            // Owned decks need a workspace owner; unowned catalogue tracks are requested without
            // one.
            require(!owner.isNullOrBlank())
            "/api/mobile/cards?deckId=${
                java.net.URLEncoder.encode(book.id, "UTF-8")
            }&page=$pageNumber&limit=20"
        } else {
            // Catalogue ids go into the path unencoded, so only lowercase letters, digits and
            // hyphens are allowed.
            require(book.id.matches(Regex("[a-z0-9-]+")))
            "/api/library/track/${book.id}?page=$pageNumber&limit=20"
        }
        val response = api.request(server, path, owner = if (book.owned) owner else null) as JSONObject
        // Owned pages must come back for the requesting workspace; a mismatch throws
        // IllegalStateException with this message.
        check(!book.owned || response.getString("workspaceId") == owner) { "账号空间不匹配，请重新连接" }
        val rows = response.getJSONArray("items")
        return WordPage(
            items = (0 until rows.length()).map { rows.getJSONObject(it).toWord() },
            page = response.getInt("page"),
            pages = response.getInt("pages"),
            total = response.getInt("total"),
            contentVersion = response.optString("contentVersion")
        )
    }

    suspend fun study(book: Book, owner: String): StudySession {
        require(book.owned)
        if (offlineActive) {
            val command = JSONObject().put("action", "study").put("deckId", book.id)
            val response = offline.command(server, owner, command) as JSONObject
            return study(response, book.id, owner)
        }
        val path = "/api/mobile/study?deckId=${
            java.net.URLEncoder.encode(book.id, "UTF-8")
        }&renderer=static-v1"
        val response = api.request(server, path, owner = owner) as JSONObject
        check(
            response.getString("workspaceId") == owner &&
                response.getString("deckId") == book.id
        )
        return study(response, book.id, owner)
    }

    suspend fun rateOffline(
        book: Book,
        owner: String,
        card: Word,
        rating: String
    ): StudySession {
        val response = offline.rate(server, owner, book.id, card.id, rating) as JSONObject
        return study(response, book.id, owner)
    }

    private fun study(response: JSONObject, deckId: String, owner: String): StudySession {
        // Both online and offline responses must match the owner and deck before any field is
        // read.
        check(response.getString("workspaceId") == owner && response.getString("deckId") == deckId)
        val cards = response.getJSONArray("items")
        val units = response.getJSONArray("units")
        val selected = response.getJSONArray("selectedUnitIds")
        val counts = response.getJSONObject("counts")
        val progress = response.getJSONObject("progress")
        return StudySession(
            revision = response.getInt("revision"),
            cards = (0 until cards.length()).map { cards.getJSONObject(it).toWord() },
            due = response.getInt("total"),
            newCount = counts.getInt("fresh"),
            learning = counts.getInt("learning"),
            review = counts.getInt("review"),
            learned = progress.getInt("learned"),
            total = progress.getInt("total"),
            unsupportedCount = response.getInt("unsupportedCount"),
            units = (0 until units.length()).map {
                val row = units.getJSONObject(it)
                StudyUnit(row.getString("id"), row.getString("name"), row.getInt("total"), row.getInt("learned"))
            },
            selectedUnitIds = (0 until selected.length()).map { selected.getString(it) }.toSet(),
            ringSize = response.getInt("ringSize"),
            groupMode = response.optString("groupMode", "sequential").ifBlank { "sequential" },
            groupSize = response.optInt("groupSize", 30)
        )
    }

    private fun JSONObject.toWord(): Word {
        val source = optJSONObject("source")
        val interval = optJSONObject("intervalHints")
        // Only the four ratings with a non-blank label are kept. A missing intervalHints object
        // gives an empty map.
        val hints = interval?.let { row ->
            listOf("again", "hard", "good", "easy").mapNotNull {
                row.optString(it).takeIf(String::isNotBlank)?.let { label -> it to label }
            }.toMap()
        } ?: emptyMap()
        // optString returns "" for absent keys, so blank origins are dropped before joining. One
        // present origin gives no newline.
        val origins = listOfNotNull(
            source?.optString("definitionOrigin"),
            source?.optString("exampleOrigin")
        ).filter { it.isNotBlank() }.joinToString("\n")
        // Counts as edited only when source exists and its flag is true.
        val edited = source?.optBoolean("editedByUser") == true
        return Word(
            id = getString("id"),
            front = getString("front"),
            back = getString("back"),
            example = optString("example"),
            exampleTranslation = optString("exampleTranslation"),
            lang = optString("lang", "en-US"),
            definitionOrigin = origins,
            hasRichTemplate = optBoolean("hasRichTemplate"),
            scheduleToken = optString("scheduleToken"),
            mediaCount = optInt("mediaCount"),
            supportsNativeReview = optBoolean("supportsNativeReview"),
            hasTyping = optBoolean("hasTyping"),
            grammarNote = optString("grammarNote"),
            phonetic = optString("phonetic"),
            staticMedia = !edited && !optBoolean("hasRichTemplate"),
            // The English definition is kept only for unedited cards that carry it bilingually
            definitionEnglish = optString("definitionEnglish")
                .takeIf {
                    // The fallback accepts a card whose back is exactly the authored Chinese text,
                    // a newline, "EN · " and the English text, e.g. "X\nEN · apple" with
                    // definitionEnglish "apple". A null source puts "null" in the template, so
                    // such cards almost never match.
                    it.isNotBlank() && !edited &&
                        (optBoolean("hasBilingualDefinition") || (
                            optString("definitionLanguage") == "zh-CN" &&
                                optString("back") ==
                                "${source?.optJSONObject("authoredChinese")?.optString("text")}\nEN · $it"
                            ))
                } ?: "",
            intervalHints = hints
        )
    }
}
