package com.lorretec.study

import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

// This file shows part 4 of 10 of the LibraryRepository class. This part covers import
// commits, offline-aware media and card rendering, and the per-device study position,
// resume and guest reading records. Members it uses but declares elsewhere:
//   private fun importKey(owner: String): String
//   suspend fun overview(owner: String): DeckOverview
class LibraryRepository(
    private val prefs: SharedPreferences,
    private val api: ApiClient,
    private val media: NativeMediaStore,
    val offline: NativeOffline,
) {

    fun clearImport(owner: String) {
        prefs.edit().remove(importKey(owner)).commit()
    }

    suspend fun commitImport(preview: ImportPreview, mode: String): ImportCommitSummary {
        // A preview only commits against the server it was built for.
        check(server == preview.base)
        val owner = preview.owner
        val revision = overview(owner).revision
        val response = api.request(
            server, "/api/mobile/import/commit", "POST",
            JSONObject()
                .put("token", preview.token)
                .put("revision", revision)
                .put("progressMode", mode),
            owner
        )
        check(response.getString("workspaceId") == preview.owner)
        val added = response.optInt("added", 0)
        return ImportCommitSummary(
            added = added,
            skipped = response.optInt("skipped", (preview.cards - added).coerceAtLeast(0)),
            migrated = response.optInt("migrated", 0)
        )
    }

    val offlineActive: Boolean
        get() = offline.active(server)

    suspend fun mediaManifest(book: Book, card: Word, owner: String?): List<CardMedia> {
        return if (offlineActive)
            offline.manifest(server, owner, card.id)
        else media.manifest(server, owner, book.id, card.id)
    }

    suspend fun mediaFile(book: Book, card: Word, owner: String?, item: CardMedia): File {
        return if (offlineActive)
            offline.file(server, owner, item)
        else media.file(server, owner, book.id, card.id, item)
    }

    suspend fun render(book: Book, card: Word, owner: String?, answer: Boolean, typed: String): CardRender {
        if (offlineActive)
            return offline.render(server, owner, book, card, answer, typed)
        // The server is captured once so that the render request and every media fetch for this
        // card use the same server, even if the setter runs meanwhile.
        val requestServer = server
        val response = api.request(
            requestServer, "/api/mobile/card-render", "POST",
            JSONObject()
                .put("deckId", book.id)
                .put("cardId", card.id)
                .put("answer", answer)
                .put("typed", if (answer) typed else "")
                .put("scheduleToken", card.scheduleToken)
                .put("resources", true),
            owner
        )
        check(
            response.getString("workspaceId") == owner &&
                response.getString("deckId") == book.id &&
                response.getString("cardId") == card.id &&
                response.getBoolean("answer") == answer &&
                (card.scheduleToken.isEmpty() || response.getString("scheduleToken") == card.scheduleToken)
        ) { "卡面与当前学习记录不匹配，请重新读取" }
        val hashes = response.getJSONArray("hashes")
        // A card may reference at most 12 resources.
        require(hashes.length() <= 12)

        val declaredResources = response.optJSONArray("resources")?.let { values ->
            (0 until values.length()).associate { index ->
                val resource = values.getJSONObject(index)
                resource.getString("hash") to resource
            }
        }
        // Prefer the resources declared in the response; otherwise fetch the card's media manifest.
        val media: List<CardMedia> = if (declaredResources != null) {
            declaredResources.values.map { resource ->
                CardMedia(
                    hash = resource.getString("hash"),
                    field = "front",
                    mime = resource.getString("mime"),
                    size = resource.getLong("size"),
                    available = true
                )
            }
        } else if (hashes.length() > 0) {
            this.media.manifest(requestServer, owner, book.id, card.id)
        } else {
            emptyList()
        }
        val ordered = (0 until hashes.length()).map { index ->
            val hash = hashes.getString(index).also(MediaPolicy::validateHash)
            // A hash resolves only to an available item with an allowed mime type; anything else
            // fails the render.
            val item = media.find { it.hash == hash && it.mime in MediaPolicy.resourceTypes && it.available }
            checkNotNull(item) { "题面资源尚未恢复" } to hash
        }
        // Total size limit of 24 MiB for the resources of one card.
        check(ordered.sumOf { it.first.size } <= 25_165_824L) { "题面资源超过24MB，请拆分卡片" }

        // coroutineScope cancels the other fetches and rethrows if any single resource fails.
        val rendered = coroutineScope {
            ordered.map { (item, hash) ->
                async {
                    val data = if (item.mime == "image/svg+xml") {
                        this@LibraryRepository.media.safeSvg(requestServer, owner, book.id, card.id, item)
                    } else {
                        // Non-SVG resources must have a declaration for their revision and sha256.
                        // When the response declares none, only SVG hashes can render.
                        val declared = declaredResources?.get(hash)
                            ?: error("Missing resource declaration.")
                        this@LibraryRepository.media.cachedMediaData(
                            scope = MediaPolicy.scope(requestServer, owner),
                            deckId = book.id,
                            cardId = card.id,
                            hash = hash,
                            mime = item.mime,
                            size = item.size,
                            revision = declared.getInt("revision"),
                            sha256 = declared.getString("sha256"),
                        )
                    }
                    hash to data
                }
            }.awaitAll().toMap()
        }

        val typedComparison = response.optJSONObject("comparison")?.let { comparison ->
            TypedComparison(
                correct = comparison.getBoolean("correct"),
                provided = comparison.getString("provided"),
                expected = comparison.getString("expected"),
            )
        }
        val html = response.getString("html")
        return CardRender(html, rendered, typedComparison, media.associate { it.hash to it.mime })
    }

    var server: String
        get() = ServerAddress.configured(prefs.getString("server", null))
        set(value) {
            // The client is invalidated before the new address is stored, so no state tied to the
            // old server is reused.
            api.invalidate()
            prefs.edit().putString("server", ServerAddress.normalize(value)).apply()
        }

    fun resumeBook(owner: String): String? {
        return prefs.getString(
            "study-resume:" + MediaPolicy.scope(server, owner), null
        )
    }

    suspend fun rememberStudy(owner: String, book: Book) {
        require(book.owned)
        val key = "study-resume:" + MediaPolicy.scope(server, owner)
        // commit() blocks, so it runs on IO, and a failed write raises instead of being lost.
        withContext(Dispatchers.IO) {
            check(prefs.edit().putString(key, book.id).commit()) {
                "无法保存本机继续位置，请重试"
            }
        }
    }

    fun position(book: Book, owner: String?): Int {
        // A null owner is stored under "guest"; an unsaved position reads as 0.
        val scope = server + "|" + (owner ?: "guest") + "|"
        return prefs.getInt(scope + book.id + ":position", 0)
    }

    fun savePosition(book: Book, owner: String?, position: Int) {
        val scope = server + "|" + (owner ?: "guest") + "|"
        prefs.edit().putInt(scope + book.id + ":position", position).apply()
    }

    private fun guestReadKey(book: Book) =
        "$server|guest|${book.id}:answers"

    fun recordGuestAnswer(book: Book, card: Word) {
        val key = guestReadKey(book)
        // The returned set is never modified; `answered + card.id` builds a new set, as
        // SharedPreferences requires.
        val answered = prefs.getStringSet(key, emptySet()) ?: emptySet()
        prefs.edit()
            .putString("$server|guest:recent-book", book.id)
            .apply {
                // The inner apply is Kotlin's scope function on the editor, and the outer apply()
                // is SharedPreferences' asynchronous write. The recent book is always updated, but
                // the answer set is rewritten only when the card is new.
                if (card.id !in answered) putStringSet(key, answered + card.id)
            }.apply()
    }

    fun guestReading(books: List<Book>): List<GuestReading> {
        val recentBookId =
            prefs.getString("$server|guest:recent-book", null)
        // Books with no guest answers are dropped, and the stable sort moves only the recent book
        // to the front.
        return books.mapNotNull { book ->
            (prefs.getStringSet(guestReadKey(book), emptySet()) ?: emptySet())
                .size.takeIf { it > 0 }?.let { GuestReading(book, it) }
        }.sortedByDescending { it.book.id == recentBookId }
    }

}
