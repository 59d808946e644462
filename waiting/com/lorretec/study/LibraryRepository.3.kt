package com.lorretec.study

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder

class LibraryRepository(
    private val prefs: SharedPreferences,
    private val api: ApiClient,
    private val challenges: ChallengeJournal,
    private val rounds: OfflineStore,
    val transfer: ApkgTransfer,
    private val offline: NativeOffline
) {
    suspend fun challenge(owner: String, book: Book, mode: String): ChallengePage {
        return try {
            val saved = withContext(Dispatchers.IO) {
                rounds.round(server, owner, ChallengeRoundCodec.key(book.id, mode))
            }
            // A saved round is reused only while it is unfinished and was built for the current offline state.
            saved?.let { ChallengeRoundCodec.decode(it, book.id, mode) }?.let { page ->
                if (page.items.isNotEmpty() && page.index < page.items.size && page.items.all { (it.token == "offline") == offlineActive }) return page
            }
            val json = if (offlineActive) offline.command(
                server,
                owner,
                JSONObject().put("action", "challenge").put("deckId", book.id).put("mode", mode)
            )
            else api.request(server, "/api/mobile/challenge?deckId=${URLEncoder.encode(book.id, "UTF-8")}&mode=$mode", owner = owner)
            // A response for a different workspace, deck or mode is rejected before anything is
            // cached.
            check(
                json.getString("workspaceId") == owner &&
                    json.getString("deckId") == book.id &&
                    json.getString("mode") == mode
            )
            val items = json.objects("items").map {
                val optionsArray = it.optJSONArray("options")
                ChallengeQuestion(
                    it.getString("cardId"),
                    mode,
                    it.getString("prompt"),
                    it.getString("hint"),
                    it.getString("answer"),
                    it.getString("kind"),
                    it.getString("token"),
                    it.optString("lang", "en-US"),
                    if (optionsArray == null) emptyList() else (0 until optionsArray.length()).map { index -> optionsArray.getString(index) }
                )
            }
            // More than 20 items fails the whole page; nothing is saved.
            require(items.size <= 20)
            ChallengePage(
                book.id,
                mode,
                json.getInt("total"),
                json.getInt("done"),
                items
            ).also {
                // The page is stored as the round that later calls reuse.
                saveRound(owner, it)
            }
        } catch (error: Throwable) {
            throw rethrow(error)
        }
    }

    suspend fun submitChallenge(challenge: PendingChallenge, cancel: Boolean = false): ChallengeReceipt {
        return try {
            check(challenge.server == server)
            // The pending challenge is saved before the answer is sent, and NonCancellable keeps a
            // cancelled caller from interrupting that save.
            withContext(NonCancellable + Dispatchers.IO) { challenges.save(challenge) }
            val payload = JSONObject()
                .put("deckId", challenge.deckId)
                .put("cardId", challenge.cardId)
                .put("mode", challenge.mode)
                .put("token", challenge.token)
                .put("answer", challenge.answer)
                .put("requestId", challenge.requestId)
                .put("cancel", cancel)
            // Cancellations never ask the server to use the current revision.
            if (!cancel) payload.put("useCurrentRevision", true)
            val json = try {
                api.request(challenge.server, "/api/mobile/challenge", "POST", payload, challenge.owner)
            } catch (error: ApiFailure) {
                // On a revision change the answer is resent once with the library's current revision.
                if (cancel || error.code != "REVISION_CHANGED") throw error
                // The retry sends an explicit revision instead of useCurrentRevision. It is tried
                // only once, so a second failure reaches the caller.
                payload.remove("useCurrentRevision")
                val library = api.request(challenge.server, "/api/mobile/decks", owner = challenge.owner)
                // The revision is taken only from a library of the same workspace, so it is never
                // applied to another account's challenge.
                check(library.getString("workspaceId") == challenge.owner) { "账号空间已切换，请重新加载挑战。" }
                payload.put("revision", library.getInt("revision"))
                api.request(challenge.server, "/api/mobile/challenge", "POST", payload, challenge.owner)
            }
            // The receipt must echo every identifier that was sent. Otherwise it could belong to
            // another answer or workspace.
            check(
                json.getString("workspaceId") == challenge.owner &&
                    json.getString("requestId") == challenge.requestId &&
                    json.getString("deckId") == challenge.deckId &&
                    json.getString("cardId") == challenge.cardId &&
                    json.getString("mode") == challenge.mode &&
                    json.getString("token") == challenge.token
            ) { "挑战回执不匹配，请重试核对" }
            ChallengeReceipt(challenge.requestId, json.optBoolean("cancelled"), json.getBoolean("correct"))
        } catch (error: Throwable) {
            throw rethrow(error)
        }
    }

    private fun importKey(owner: String) = "import-confirmation:" + MediaPolicy.scope(server, owner)

    fun saveImport(preview: ImportPreview) {
        try {
            // commit() writes synchronously. A false result becomes an error instead of silently
            // losing the confirmation.
            check(prefs.edit().putString(importKey(preview.owner), JSONObject()
                .put("token", preview.token)
                .put("name", preview.name)
                .put("cards", preview.cards)
                .put("decks", preview.decks)
                .put("media", preview.media)
                .put("warnings", preview.warnings)
                .put("mode", preview.mode).toString()).commit()) { "无法保存导入确认，请重试" }
        } catch (error: Throwable) {
            throw rethrow(error)
        }
    }

    /**
     * Unreadable or incomplete saved JSON yields null instead of throwing. Server and owner come
     * from the current context, not from storage.
     */
    fun pendingImport(owner: String): ImportPreview? = prefs.getString(importKey(owner), null)?.let { saved ->
        runCatching {
            val json = JSONObject(saved)
            ImportPreview(
                json.getString("token"),
                json.getString("name"),
                json.getInt("cards"),
                json.getInt("decks"),
                json.getInt("media"),
                json.optString("warnings"),
                server,
                owner,
                json.getString("mode")
            )
        }.getOrNull()
    }

}
