package com.lorretec.study

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LibraryRepository(context: Context) {
    private val prefs = context.getSharedPreferences("native-preview", Context.MODE_PRIVATE)

    private val api = ApiClient(SessionVault(context))

    val preferences = NativePreferenceStore(context)

    private val catalogueCache = AtomicFile(File(context.cacheDir, "public-catalogue-v1.json"))

    private val catalogueCacheLimit = 512 * 1024

    private val homeCache = AtomicFile(File(context.cacheDir, "account-home-v1.json"))

    private val journal = ReviewJournal(context)

    private val challenges = ChallengeJournal(context)

    private val rounds = OfflineStore(context)

    private val transfer = ApkgTransfer(context, api)

    private val media = NativeMediaStore(context, api)

    private val offline = NativeOffline(context, api, media)

    /**
     * The key is scoped by server and owner; the blocked flag uses the same key with a ":blocked"
     * suffix.
     */
    private fun uploadKey(owner: String) = "upload:${MediaPolicy.scope(server, owner)}"

    fun offlineOwner(): String = offline.owner(server)

    fun uploadBlocked(owner: String): Boolean = prefs.getBoolean("${uploadKey(owner)}:blocked", false)

    fun uploadIssue(owner: String): String? = prefs.getString(uploadKey(owner), null)

    /**
     * The message and the blocked flag are written in one commit, so they stay in step.
     */
    fun uploadIssue(owner: String, message: String?, blocked: Boolean = false) { prefs.edit().putString(uploadKey(owner), message).putBoolean("${uploadKey(owner)}:blocked", blocked).commit() }

    suspend fun speech(origin: String, book: Book, card: Word, owner: String?, example: Boolean = false): ByteArray {
        // Without an owner only public library decks can be read aloud; owned decks must be tracked.
        val deck = if (owner == null) {
            // Public deck ids may contain only lowercase letters, digits and hyphens, and are sent
            // with a "lib_" prefix; any other id fails the check.
            check(!book.owned && book.id.matches(Regex("[a-z0-9-]+"))); "lib_${book.id}"
        } else {
            // An owned deck without a trackId is refused, and the message tells the user to use
            // on-device speech instead.
            check(book.owned && book.trackId.isNotBlank()) { "这张卡片请使用设备朗读" }; book.id
        }
        // Rich cards are never sent, and an example request needs non-blank example text.
        check(!card.rich && (!example || card.example.isNotBlank()))
        return api.speechAudio(origin, owner, JSONObject().put("deckId", deck).put("cardId", card.id).put("kind", if (example) "example" else "word").put("lang", card.lang).put("rate", 1))
    }

    suspend fun note(book: Book, card: Word, owner: String?): NoteEditor {
        val response = api.request(server, "/api/mobile/anki/note?deckId=${URLEncoder.encode(book.id, "UTF-8")}&cardId=${URLEncoder.encode(card.id, "UTF-8")}", owner = owner)
        // A response for a workspace other than the caller's owner is rejected rather than shown.
        check(response.getString("workspaceId") == owner)
        val model = response.getJSONObject("model")
        val fieldArray = model.getJSONArray("flds")
        val templateArray = model.getJSONArray("tmpls")
        val values = response.getJSONArray("values")
        val revision = response.getInt("revision")
        return NoteEditor(
            deckId = book.id,
            cardId = card.id,
            revision = revision,
            fields = (0 until fieldArray.length()).map { index ->
                val field = fieldArray.getJSONObject(index)
                val name = field.getString("name")
                // Each value is looked up by the field's "ord", falling back to its position in
                // the array; a missing value becomes an empty string.
                NoteField(name, index, values.optString(field.optInt("ord", index)))
            },
            templates = (0 until templateArray.length()).map { index ->
                val template = templateArray.getJSONObject(index)
                NoteTemplate(
                    template.optString("name"),
                    template.getInt("ord"),
                    template.getString("qfmt"),
                    template.getString("afmt")
                )
            },
            css = model.optString("css"),
            tags = response.optString("tags"),
            cloze = model.optInt("type") == 1
        )
    }

    suspend fun schema(editor: NoteEditor, owner: String?, save: Boolean): SchemaImpact {
        val action = if (save) "save" else "preview"
        val response = api.request(server, "/api/mobile/anki/schema/$action", "POST", editor.body(save), owner)
        check(response.getString("workspaceId") == owner)
        // Warnings are joined one per line; a missing array gives an empty string.
        val warnings = response.optJSONArray("warnings")?.let { array ->
            (0 until array.length()).joinToString("\n") { index -> array.getString(index) }
        }.orEmpty()
        return SchemaImpact(
            response.getInt("affectedCards"),
            response.getInt("added"),
            response.getInt("removed"),
            warnings,
            response.optInt("removedFields")
        )
    }

    suspend fun filtered(book: Book, owner: String?, query: String): WordPage {
        val response = api.request(server, "/api/mobile/filtered", "POST", JSONObject().put("deckId", book.id).put("query", query), owner)
        check(response.getString("workspaceId") == owner && response.getString("deckId") == book.id)
        val array = response.getJSONArray("items")
        // All matches come back as one page, page 1 of 1, with the server's total.
        return WordPage((0 until array.length()).map { word(array.getJSONObject(it)) }, 1, 1, response.getInt("total"), "")
    }

    suspend fun release(): AppRelease = PreferencePolicy.checkedRelease(api.request(server, "/api/mobile/version"))

    suspend fun cacheSize() = media.cacheSize()

    suspend fun clearCache() = media.clearCache()

    suspend fun saveRound(owner: String, page: ChallengePage, base: String = server): Unit = withContext(Dispatchers.IO) { rounds.round(base, owner, ChallengeRoundCodec.key(page.deckId, page.mode), ChallengeRoundCodec.encode(page)) }

    /**
     * Passing null removes the stored round for this deck and mode.
     */
    suspend fun clearRound(owner: String, deck: String, mode: String): Unit = withContext(Dispatchers.IO) { rounds.round(server, owner, ChallengeRoundCodec.key(deck, mode), null) }
}
