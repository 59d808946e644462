/*
 * Puts one repository in front of the remote study API, a local offline engine and several
 * on-device stores, and the screens call it for decks, study sessions, reviews, challenges,
 * accounts and card rendering. Most calls read the current server from SharedPreferences. When
 * offlineActive holds for that server, the call goes to NativeOffline; otherwise it sends a
 * request through ApiClient and rejects any response whose workspaceId, and often deckId, cardId
 * or mode, differs from what was asked. Review ratings and challenge answers are journaled before
 * their request and cleared only after a matching receipt, so an interrupted submission can be
 * found and reconciled later. The public catalogue and the home overview are cached in
 * origin-tagged AtomicFiles; changing server invalidates the API client, and close releases the
 * round store and the offline engine.
 */
package com.lorretec.study

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every store is built from the one Context passed in. Per-account preference keys carry the
 * current server and owner, through MediaPolicy.scope or a "server|owner|" prefix, so values saved
 * for one server or account are kept under different keys from another's.
 */
internal class LibraryRepository(context: Context) {
    /**
     * One preferences file holds the server address, upload issues, import confirmations, the
     * resume deck, page positions and guest reading. commit() is used where a failed write must be
     * reported to the caller; apply() is used where a lost write is tolerated.
     */
    private val prefs = context.getSharedPreferences("native-preview", Context.MODE_PRIVATE)

    private val api = ApiClient(SessionVault(context))

    val preferences = NativePreferenceStore(context)

    /**
     * AtomicFile keeps the previous file until finishWrite succeeds, so a write that fails or is
     * interrupted leaves the last complete catalogue readable.
     */
    private val catalogueCache = AtomicFile(File(context.cacheDir, "public-catalogue-v1.json"))

    /**
     * A 512 KiB (524,288-byte) cap shared by the catalogue cache and the home cache, checked both
     * when reading and when writing. An envelope over the cap deletes the cache file instead of
     * being written.
     */
    private val catalogueCacheLimit = 512 * 1024

    /**
     * Holds the last online deck overview without its profile, wrapped with its origin.
     * writeOverviewCache fills it and cachedOverview reads it, both under a lock on this object.
     */
    private val homeCache = AtomicFile(File(context.cacheDir, "account-home-v1.json"))

    /**
     * submit saves a rating here before sending it and clears it after an acknowledged receipt;
     * reconcile also clears it, and pending reads it back.
     */
    private val journal = ReviewJournal(context)

    /**
     * submitChallenge saves an answer here before sending it; completeChallengeRounds clears it
     * and pendingChallenge reads it.
     */
    private val challenges = ChallengeJournal(context)

    /**
     * Encoded challenge rounds, stored per server, owner and ChallengeRoundCodec.key(deck, mode);
     * clearRound passes null as the value for a key.
     */
    private val rounds = OfflineStore(context)

    val transfer = ApkgTransfer(context, api)

    /**
     * Online media path: render, mediaManifest and mediaFile use it only when the offline engine
     * is inactive for the current server.
     */
    private val media = NativeMediaStore(context, api)

    /**
     * offline.active(server) decides, per server, whether statistics, overview, study, challenge,
     * media and render calls are answered locally instead of over the network.
     */
    val offline = NativeOffline(context, api, media)

    /**
     * Preference key for one account's last upload message; the same key with ":blocked" appended
     * holds the blocked flag.
     */
    private fun uploadKey(owner: String) = "upload:${MediaPolicy.scope(server, owner)}"

    fun offlineOwner(): String? = offline.owner(server)

    fun uploadBlocked(owner: String): Boolean = prefs.getBoolean("${uploadKey(owner)}:blocked", false)

    fun uploadIssue(owner: String): String? = prefs.getString(uploadKey(owner), null)

    /**
     * The message and the flag are written in one commit. A null message removes the stored
     * string, since Editor.putString with null removes the key. blocked defaults to false, so
     * recording an issue without the flag also clears an earlier block.
     */
    fun uploadIssue(owner: String, message: String?, blocked: Boolean = false) { prefs.edit().putString(uploadKey(owner), message).putBoolean("${uploadKey(owner)}:blocked", blocked).commit() }

    suspend fun speech(origin: String, book: Book, card: Word, owner: String?, example: Boolean = false): ByteArray {
        // Without an owner only public library decks can be read aloud; owned decks must be tracked.
        val deck = if (owner == null) {
            // A public deck id must be lowercase letters, digits and hyphens before it gets the
            // lib_ prefix; for example "en-core" is sent as deck "lib_en-core". Any other id fails
            // the check.
            check(!book.owned && book.id.matches(Regex("[a-z0-9-]+"))); "lib_${book.id}"
        } else {
            // An owned deck needs a non-blank trackId; without one the check fails with a
            // user-facing message, and its own id is sent as the deck.
            check(book.owned && book.trackId.isNotBlank()) { "这张卡片请使用设备朗读" }; book.id
        }
        // Cards with a rich template are rejected, and example playback also needs a non-blank
        // example sentence.
        check(!card.rich && (!example || card.example.isNotBlank()))
        // rate is fixed at 1, and kind tells the server to read either the word or the example of
        // this card.
        return api.speechAudio(origin, owner, JSONObject().put("deckId", deck).put("cardId", card.id).put("kind", if (example) "example" else "word").put("lang", card.lang).put("rate", 1))
    }

    /**
     * Turns the server's Anki note model and field values into a NoteEditor; the revision it
     * returns goes back to the server when schema saves the edit.
     */
    suspend fun note(book: Book, card: Word, owner: String?): NoteEditor {
        // Both ids are URL-encoded because they are placed in the query string.
        val response = api.request(server, "/api/mobile/anki/note?deckId=${URLEncoder.encode(book.id, "UTF-8")}&cardId=${URLEncoder.encode(card.id, "UTF-8")}", owner = owner)
        // The note must come from the workspace that asked for it; a mismatch throws
        // IllegalStateException.
        check(response.getString("workspaceId") == owner)
        val model = response.getJSONObject("model")
        val fieldArray = model.getJSONArray("flds")
        val templateArray = model.getJSONArray("tmpls")
        val values = response.getJSONArray("values")
        // A missing revision throws, because getInt has no default.
        val revision = response.getInt("revision")
        // The note counts as cloze when model.type is 1; css and tags default to empty strings.
        return NoteEditor(
            deck = book.id,
            card = card.id,
            revision = revision,
            fields = (0 until fieldArray.length()).map { index ->
                val field = fieldArray.getJSONObject(index)
                val name = field.getString("name")
                // Each value is looked up by the field's ord, falling back to its position in the
                // list, and JSONArray.optString gives "" for a missing index. For example, a field
                // listed third with ord 0 shows values[0].
                NoteField(name, index, values.optString(field.optInt("ord", index)))
            },
            templates = (0 until templateArray.length()).map { index ->
                val template = templateArray.getJSONObject(index)
                // The template name is optional; ord, qfmt and afmt are required and throw
                // JSONException when absent.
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

    /**
     * Sends editor.body(save) either to preview the change to the note model or to save it, and
     * reports how many cards and fields it affects.
     */
    suspend fun schema(editor: NoteEditor, owner: String?, save: Boolean): SchemaImpact {
        val action = if (save) "save" else "preview"
        val response = api.request(server, "/api/mobile/anki/schema/$action", "POST", editor.body(save), owner)
        check(response.getString("workspaceId") == owner)
        // Warning strings are joined with newlines into one message; a missing array gives an
        // empty string.
        val warnings = response.optJSONArray("warnings")?.let { array ->
            (0 until array.length()).joinToString("\n") { index -> array.getString(index) }
        }.orEmpty()
        // removedFields is optional and defaults to 0; the other three counts are required.
        return SchemaImpact(
            response.getInt("affectedCards"),
            response.getInt("added"),
            response.getInt("removed"),
            warnings,
            response.optInt("removedFields")
        )
    }

    suspend fun filtered(book: Book, owner: String?, query: String): WordPage {
        // The deck and the filter query go in a POST body instead of the URL, so the query needs
        // no encoding.
        val response = api.request(server, "/api/mobile/filtered", "POST", JSONObject().put("deckId", book.id).put("query", query), owner)
        // The response must name both the requesting workspace and the same deck.
        check(response.getString("workspaceId") == owner && response.getString("deckId") == book.id)
        val array = response.getJSONArray("items")
        // The whole result is reported as page 1 of 1, with the server's total and an empty
        // content version.
        return WordPage((0 until array.length()).map { array.getJSONObject(it).toWord() }, 1, 1, response.getInt("total"), "")
    }

    suspend fun release(): AppRelease = PreferencePolicy.checkedRelease(api.request(server, "/api/mobile/version"))

    suspend fun cacheSize() = media.cacheSize()

    suspend fun clearCache() = media.clearCache()

    /**
     * base defaults to the current server, but completeChallengeRounds passes the pending
     * challenge's own server, so a round completed after a server switch is stored under the
     * server it came from.
     */
    suspend fun saveRound(owner: String, page: ChallengePage, base: String = server): Unit = withContext(Dispatchers.IO) { rounds.round(base, owner, ChallengeRoundCodec.key(page.deckId, page.mode), ChallengeRoundCodec.encode(page)) }

    /**
     * Unlike saveRound, this always targets the current server, and it passes null as the stored
     * value for the round's key.
     */
    suspend fun clearRound(owner: String, deck: String, mode: String): Unit = withContext(Dispatchers.IO) { rounds.round(server, owner, ChallengeRoundCodec.key(deck, mode), null) }

    // 不可取消：即使调用方被取消也要完成记录
    suspend fun completeChallenge(pending: PendingChallenge, page: ChallengePage?) {
        withContext(NonCancellable + Dispatchers.IO) {
            // The saved page is written first and the journal entry is cleared afterwards, both on
            // IO.
            completeChallengeRounds(page, pending)
        }
    }

    /**
     * Releases the round store and the offline engine; the repository should not be used for those
     * stores afterwards.
     */
    fun close() {
        rounds.close()
        offline.close()
    }

    /**
     * Reads the journaled challenge answer, if there is one, for the current server and this
     * owner, on the IO dispatcher.
     */
    suspend fun pendingChallenge(owner: String): PendingChallenge? = withContext(Dispatchers.IO) {
        challenges.read(server, owner)
    }

    suspend fun setGoal(owner: String, goal: Int) {
        // A goal outside 1..100 throws IllegalArgumentException before any request is made.
        require(goal in 1..100)
        // The current revision comes from overview, which is an extra request. When online, that
        // request also rewrites the home cache.
        val body = JSONObject().put("goal", goal).put("revision", overview(owner).revision)
        val response = api.request(server, "/api/mobile/goal", "POST", body, owner)
        // The response must echo both the account and the exact goal that was sent.
        check(response.getString("workspaceId") == owner && response.getInt("goal") == goal)
    }

    /**
     * Returns every element of a required array as a JSONObject; a missing key or a non-object
     * element throws JSONException.
     */
    private fun JSONObject.objects(key: String): List<JSONObject> {
        val array = getJSONArray(key)
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    suspend fun statistics(owner: String): LearningStats {
        // Offline and online data go through the same parsing below, so the offline command has to
        // supply the same required fields as the endpoint.
        val data = if (offlineActive) offline.command(server, owner, JSONObject().put("action", "statistics"))
        else api.request(server, "/api/mobile/statistics", owner = owner)
        check(data.getString("workspaceId") == owner)
        val scope = data.getJSONObject("scope")
        // heatmap and weekly are optional lists. Within each entry only the dates are required,
        // and every count defaults to 0.
        val activityDays = if (data.has("heatmap")) data.objects("heatmap").map { ActivityDay(it.getString("date"), it.optInt("unique"), it.optInt("attempts"), it.optInt("retention")) } else emptyList()
        val activityWeeks = if (data.has("weekly")) data.objects("weekly").map { ActivityWeek(it.getString("startDate"), it.getString("endDate"), it.optInt("unique"), it.optInt("attempts"), it.optInt("activeDays"), it.optInt("retention")) } else emptyList()
        // week is required, and each of its days must carry a date, unique and attempts.
        val week = data.objects("week").map { LearningDay(it.getString("date"), it.getInt("unique"), it.getInt("attempts")) }

        // 掌握分布（缺少该字段时降级）
        val masteryObj = data.optJSONObject("mastery")
        // When mastery is absent, only the top-level mature count is kept and available is set to
        // false, so the breakdown is not shown as complete.
        val mastery = if (masteryObj != null) MasteryBreakdown(
            learning = masteryObj.optInt("learning"),
            reviewing = masteryObj.optInt("reviewing"),
            mature = masteryObj.optInt("mature"),
            available = true,
        ) else MasteryBreakdown(mature = data.optInt("mature"), available = false)

        // 统计洞察（缺失则从本地数据兜底计算）
        val insightsObj = data.optJSONObject("insights")
        val insights = if (insightsObj != null) StatsInsights(
            activeDays30 = insightsObj.optInt("activeDays30"),
            bestDayUnique = insightsObj.optInt("bestDayUnique"),
            bestDayDate = insightsObj.optString("bestDayDate", ""),
            thisWeekUnique = insightsObj.optInt("thisWeekUnique"),
            lastWeekUnique = insightsObj.optInt("lastWeekUnique"),
            weekSum7 = insightsObj.optInt("weekSum7"),
            avgDaily7 = insightsObj.optDouble("avgDaily7", 0.0),
            totalDecks = insightsObj.optInt("totalDecks"),
            learnedDecks = insightsObj.optInt("learnedDecks"),
        ) else run {
            // The fallback counts activeDays30 as heatmap entries with unique > 0 among the last
            // 30 entries of the list.
            val last30 = activityDays.takeLast(30)
            // maxByOrNull returns the first entry with the highest unique. If that best is 0 or
            // the list is empty, bestDayUnique is 0 and bestDayDate is "".
            val best = activityDays.maxByOrNull { it.unique }
            val thisWeek = activityWeeks.lastOrNull()?.unique ?: 0
            // The last weekly entry counts as this week and the one before it as last week; with
            // fewer entries the missing week is 0.
            val lastWeek = if (activityWeeks.size >= 2) activityWeeks[activityWeeks.size - 2].unique else 0
            val weekSum = week.sumOf { it.unique }
            // avgDaily7 is weekSum / 7 rounded to one decimal. For example, weekSum 45 gives
            // 6.428…, times 10 is 64.28, rounded to 64, divided by 10 is 6.4.
            StatsInsights(
                activeDays30 = last30.count { it.unique > 0 },
                bestDayUnique = best?.takeIf { it.unique > 0 }?.unique ?: 0,
                bestDayDate = best?.takeIf { it.unique > 0 }?.date ?: "",
                thisWeekUnique = thisWeek,
                lastWeekUnique = lastWeek,
                weekSum7 = weekSum,
                avgDaily7 = round((weekSum / 7.0) * 10.0) / 10.0,
            )
        }

        // deckProgress is optional, and every field in it falls back to "" or 0.
        val deckProgress = if (data.has("deckProgress")) data.objects("deckProgress").map {
            DeckProgressItem(
                id = it.optString("id"),
                name = it.optString("name"),
                category = it.optString("category"),
                learned = it.optInt("learned"),
                total = it.optInt("total"),
            )
        } else emptyList()

        // The totals, the scope object, journey and history are required, so a missing one throws
        // JSONException. retention and mature default to 0.
        return LearningStats(
            total = data.getInt("total"),
            learned = data.getInt("learned"),
            today = data.getInt("today"),
            attempts = data.getInt("attempts"),
            streak = data.getInt("streak"),
            scopeLearned = scope.getInt("learned"),
            scopeTotal = scope.getInt("total"),
            due = scope.getInt("due"),
            week = week,
            journey = data.objects("journey").map { JourneyStage(it.getString("name"), it.getInt("required"), it.getBoolean("reached")) },
            history = data.objects("history").map { LearningHistory(it.getString("front"), it.getString("deck"), it.getLong("at"), it.getString("rating")) },
            retention = data.optInt("retention"),
            mature = data.optInt("mature"),
            heatmap = activityDays,
            weekly = activityWeeks,
            mastery = mastery,
            insights = insights,
            deckProgress = deckProgress,
        )
    }

    /**
     * Reads a saved round for any given server, not only the current one, and decodes it for this
     * deck and mode. It returns null when nothing is stored for that key.
     */
    suspend fun challengeRound(base: String, owner: String, deck: String, mode: String): ChallengePage? =
        withContext(Dispatchers.IO) { rounds.round(base, owner, ChallengeRoundCodec.key(deck, mode)) }?.let { ChallengeRoundCodec.decode(it, deck, mode) }

    suspend fun challenge(owner: String, book: Book, mode: String): ChallengePage {
        return try {
            // The stored round is read on IO before anything is fetched.
            val saved = withContext(Dispatchers.IO) {
                rounds.round(server, owner, ChallengeRoundCodec.key(book.id, mode))
            }
            // A saved round is reused only while it is unfinished and was built for the current offline state.
            saved?.let { ChallengeRoundCodec.decode(it, book.id, mode) }?.let { page ->
                if (page.items.isNotEmpty() && page.index < page.items.size && page.items.all { (it.token == "offline") == offlineActive }) return page
            }
            // A new page comes from the offline engine or from the online endpoint. The deck id is
            // URL-encoded there, and the mode is inserted as given.
            val json = if (offlineActive) offline.command(
                server,
                owner,
                JSONObject().put("action", "challenge").put("deckId", book.id).put("mode", mode)
            )
            else api.request(server, "/api/mobile/challenge?deckId=${URLEncoder.encode(book.id, "UTF-8")}&mode=$mode", owner = owner)
            // The page must match the requesting workspace, deck and mode before any question is
            // read.
            check(
                json.getString("workspaceId") == owner &&
                    json.getString("deckId") == book.id &&
                    json.getString("mode") == mode
            )
            // Every question field is required except options, which becomes an empty list when
            // absent, and lang, which defaults to en-US.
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
            // A page with more than 20 questions throws IllegalArgumentException before anything
            // is saved.
            require(items.size <= 20)
            ChallengePage(
                book.id,
                mode,
                json.getInt("total"),
                json.getInt("done"),
                items
            ).also {
                // The new page is stored at once, so a later call can resume it through the
                // saved-round branch above.
                saveRound(owner, it)
            }
        } catch (error: Throwable) {
            // Every failure in this method, including one from saveRound, goes through rethrow.
            throw rethrow(error)
        }
    }

    suspend fun submitChallenge(challenge: PendingChallenge, cancel: Boolean = false): ChallengeReceipt {
        return try {
            // An answer captured on another server cannot be sent after a server switch; the check
            // throws first.
            check(challenge.server == server)
            // The answer is journaled without cancellation before the request, so pendingChallenge
            // can still find it if the request never returns. This method does not clear it;
            // completeChallenge does.
            withContext(NonCancellable + Dispatchers.IO) { challenges.save(challenge) }
            val payload = JSONObject()
                .put("deckId", challenge.deckId)
                .put("cardId", challenge.cardId)
                .put("mode", challenge.mode)
                .put("token", challenge.token)
                .put("answer", challenge.answer)
                .put("requestId", challenge.requestId)
                .put("cancel", cancel)
            // A normal answer asks the server to apply its current revision; a cancel sends no
            // revision information at all.
            if (!cancel) payload.put("useCurrentRevision", true)
            val json = try {
                api.request(challenge.server, "/api/mobile/challenge", "POST", payload, challenge.owner)
            } catch (error: ApiFailure) {
                // On a revision change the answer is resent once with the library's current revision.
                if (cancel || error.code != "REVISION_CHANGED") throw error
                // The retry drops the flag and sends the explicit revision read from the decks
                // endpoint instead.
                payload.remove("useCurrentRevision")
                val library = api.request(challenge.server, "/api/mobile/decks", owner = challenge.owner)
                // The revision must come from the same workspace as the answer, or the retry is
                // abandoned with a message.
                check(library.getString("workspaceId") == challenge.owner) { "账号空间已切换，请重新加载挑战。" }
                payload.put("revision", library.getInt("revision"))
                // Only one retry is made; an error from it propagates.
                api.request(challenge.server, "/api/mobile/challenge", "POST", payload, challenge.owner)
            }
            // The receipt must echo every identifying field of the answer, down to the token, or
            // it is treated as a mismatch.
            check(
                json.getString("workspaceId") == challenge.owner &&
                    json.getString("requestId") == challenge.requestId &&
                    json.getString("deckId") == challenge.deckId &&
                    json.getString("cardId") == challenge.cardId &&
                    json.getString("mode") == challenge.mode &&
                    json.getString("token") == challenge.token
            ) { "挑战回执不匹配，请重试核对" }
            // cancelled defaults to false, while correct is required even for a cancel.
            ChallengeReceipt(challenge.requestId, json.optBoolean("cancelled"), json.getBoolean("correct"))
        } catch (error: Throwable) {
            throw rethrow(error)
        }
    }

    private fun importKey(owner: String) = "import-confirmation:" + MediaPolicy.scope(server, owner)

    /**
     * Stores the import preview as JSON so the confirmation step survives a restart. A commit()
     * that returns false becomes a check failure, and rethrow turns JSON errors into a readable
     * message.
     */
    fun saveImport(preview: ImportPreview) {
        try {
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
     * A corrupt or incomplete saved entry yields null, because runCatching absorbs the parse
     * error. The server recorded in the result is the one current when it is read; it is not
     * stored.
     */
    fun pendingImport(owner: String): ImportPreview? = prefs.getString(importKey(owner), null)?.let { saved ->
        runCatching {
            val json = JSONObject(saved)
            // mode is null when it was not saved, because optString is given null as its fallback.
            ImportPreview(
                json.getString("token"),
                json.getString("name"),
                json.getInt("cards"),
                json.getInt("decks"),
                json.getInt("media"),
                json.optString("warnings"),
                server,
                owner,
                json.optString("mode", null)
            )
        }.getOrNull()
    }

    fun clearImport(owner: String) {
        // Removes the saved confirmation synchronously with commit(); the result of the commit is
        // not checked.
        prefs.edit().remove(importKey(owner)).commit()
    }

    suspend fun commitImport(preview: ImportPreview, mode: String): ImportCommitSummary {
        // The preview must belong to the current server, or the commit is refused before any
        // request.
        check(server == preview.base)
        val owner = preview.owner
        // The revision is read fresh through overview just before committing.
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
        // skipped falls back to cards minus added, never below zero: 120 cards with 100 added
        // gives 20, and 100 cards with 120 added gives 0.
        return ImportCommitSummary(
            added = added,
            skipped = response.optInt("skipped", (preview.cards - added).coerceAtLeast(0)),
            migrated = response.optInt("migrated", 0)
        )
    }

    /**
     * The getter runs on every access against the current server, so it follows a server change
     * immediately.
     */
    val offlineActive: Boolean
        get() = offline.active(server)

    /**
     * The offline manifest is looked up by card id alone; the online one also needs the deck id.
     */
    suspend fun mediaManifest(book: Book, card: Word, owner: String): List<CardMedia> {
        return if (offlineActive)
            offline.manifest(server, owner, card.id)
        else media.manifest(server, owner, book.id, card.id)
    }

    suspend fun mediaFile(book: Book, card: Word, owner: String, item: CardMedia): File {
        return if (offlineActive)
            offline.file(server, owner, item)
        else media.file(server, owner, book.id, card.id, item)
    }

    /**
     * Produces a card face's HTML together with its media bytes. The offline engine handles the
     * whole render when it is active; otherwise the server renders the card and this method loads
     * the resources it names.
     */
    suspend fun render(book: Book, card: Word, owner: String, answer: Boolean, typed: String): CardRender {
        if (offlineActive)
            return offline.render(server, owner, book, card, answer, typed)
        // The server is captured once, so every request and media scope in this render use the
        // same origin even if server changes mid-call.
        val requestServer = server
        // Typed input is sent only when rendering the answer side; the question side always sends
        // "".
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
        // The schedule token is compared only when the card has one, so cards without a token
        // accept any returned value.
        check(
            response.getString("workspaceId") == owner &&
                response.getString("deckId") == book.id &&
                response.getString("cardId") == card.id &&
                response.getBoolean("answer") == answer &&
                (card.scheduleToken.isEmpty() || response.getString("scheduleToken") == card.scheduleToken)
        ) { "卡面与当前学习记录不匹配，请重新读取" }
        val hashes = response.getJSONArray("hashes")
        // A card may reference at most 12 media hashes; more throws IllegalArgumentException.
        require(hashes.length() <= 12)

        // Declared resources are keyed by hash, and a duplicate hash keeps the last object because
        // associate overwrites.
        val declaredResources = response.optJSONArray("resources")?.let { values ->
            (0 until values.length()).associate { index ->
                val resource = values.getJSONObject(index)
                resource.getString("hash") to resource
            }
        }
        // Prefer the resources declared in the response; otherwise fetch the card's media manifest.
        val media: List<CardMedia> = if (declaredResources != null) {
            // Every declared resource is recorded as front side and available, with the size given
            // by the server.
            declaredResources.values.map { resource ->
                CardMedia(
                    hash = resource.getString("hash"),
                    side = "front",
                    mime = resource.getString("mime"),
                    size = resource.getLong("size"),
                    available = true
                )
            }
        } else if (hashes.length() > 0) {
            // The manifest is fetched only when the card has hashes but the response declared no
            // resources.
            this.media.manifest(requestServer, owner, book.id, card.id)
        } else {
            emptyList()
        }
        // Each hash is validated, then matched to media of an allowed type that is available. A
        // hash with no match throws with a user message, and the pairs keep the order of the
        // hashes.
        val ordered = (0 until hashes.length()).map { index ->
            val hash = hashes.getString(index).also(MediaPolicy::validateHash)
            val item = media.find { it.hash == hash && it.mime in MediaPolicy.resourceTypes && it.available }
            checkNotNull(item) { "题面资源尚未恢复" } to hash
        }
        // Total size limit of 24 MiB for the resources of one card.
        check(ordered.sumOf { it.first.size } <= 25_165_824L) { "题面资源超过24MB，请拆分卡片" }

        // Resources load in parallel inside coroutineScope, so if one fails the other loads are
        // cancelled and that error is rethrown.
        val rendered = coroutineScope {
            ordered.map { (item, hash) ->
                async {
                    // SVG data goes through safeSvg. Other data needs the declared entry's
                    // revision and sha256, and error() throws IllegalStateException when there is
                    // no entry.
                    val data = if (item.mime == "image/svg+xml") {
                        this@LibraryRepository.media.safeSvg(requestServer, owner, book.id, card.id, item)
                    } else {
                        val declared = declaredResources?.get(hash)
                            ?: error("Missing resource declaration.")
                        this@LibraryRepository.media.cachedMediaData(
                            server = requestServer,
                            owner = owner,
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
                    // The map is keyed by hash, so a hash listed twice is loaded twice but appears
                    // once.
                    hash to data
                }
            }.awaitAll().toMap()
        }

        // The typed-answer comparison is optional, but when present all three fields are required.
        val typedComparison = response.optJSONObject("comparison")?.let { comparison ->
            TypedComparison(
                correct = comparison.getBoolean("correct"),
                provided = comparison.getString("provided"),
                expected = comparison.getString("expected"),
            )
        }
        val html = response.getString("html")
        // The final map gives each known hash its mime type, including media that the hashes list
        // does not reference.
        return CardRender(html, rendered, typedComparison, media.associate { it.hash to it.mime })
    }

    /**
     * Every read goes back to preferences, so methods that must stay on one origin copy it into a
     * local first.
     */
    var server: String
        get() = ServerAddress.configured(prefs.getString("server", null))
        set(value) {
            // The API client is invalidated before the new address is stored. apply() saves
            // asynchronously, but the next get already sees the new value in memory.
            api.invalidate()
            prefs.edit().putString("server", ServerAddress.normalize(value)).apply()
        }

    fun resumeBook(owner: String): String? {
        return prefs.getString(
            "study-resume:" + MediaPolicy.scope(server, owner), null
        )
    }

    /**
     * Only owned decks can be remembered. The write is a commit on IO, and a false result throws
     * with a message.
     */
    suspend fun rememberStudy(owner: String, book: Book) {
        require(book.owned)
        val key = "study-resume:" + MediaPolicy.scope(server, owner)
        withContext(Dispatchers.IO) {
            check(prefs.edit().putString(key, book.id).commit()) {
                "无法保存本机继续位置，请重试"
            }
        }
    }

    /**
     * The key is "<server>|<owner>|<deckId>:position", with owner replaced by guest when null; for
     * example owner w1 and deck d1 give "<server>|w1|d1:position". An unsaved position reads as 0.
     */
    fun position(book: Book, owner: String?): Int {
        val scope = server + "|" + (owner ?: "guest") + "|"
        return prefs.getInt(scope + book.id + ":position", 0)
    }

    fun savePosition(book: Book, owner: String?, position: Int) {
        val scope = server + "|" + (owner ?: "guest") + "|"
        // apply() saves asynchronously, so a crash right after may lose the position.
        prefs.edit().putInt(scope + book.id + ":position", position).apply()
    }

    private fun guestReadKey(book: Book) =
        "$server|guest|${book.id}:answers"

    /**
     * Records the book as the most recent guest book and adds the card id to that book's answered
     * set. A new set (answered + card.id) is written, because a set returned by getStringSet must
     * not be modified.
     */
    fun recordGuestAnswer(book: Book, card: Word) {
        val key = guestReadKey(book)
        val answered = prefs.getStringSet(key, emptySet()) ?: emptySet()
        prefs.edit()
            .putString("$server|guest:recent-book", book.id)
            .apply {
                // The outer apply { } is Kotlin's scope function on the editor; the trailing
                // apply() is the editor's asynchronous save. The set is rewritten only for a new
                // id, while the recent book is written every time.
                if (card.id !in answered) putStringSet(key, answered + card.id)
            }.apply()
    }

    /**
     * Books with no answered cards are dropped. sortedByDescending on a Boolean puts the recent
     * book first and, being stable, keeps the rest in input order.
     */
    fun guestReading(books: List<Book>): List<GuestReading> {
        val recentBookId =
            prefs.getString("$server|guest:recent-book", null)
        return books.mapNotNull { book ->
            (prefs.getStringSet(guestReadKey(book), emptySet()) ?: emptySet())
                .size.takeIf { it > 0 }?.let { GuestReading(book, it) }
        }.sortedByDescending { it.book.id == recentBookId }
    }

    /**
     * When offline, the offline engine's account for the server is returned without any request.
     */
    suspend fun account(): Account? = if (offlineActive) offline.account(server) else {
        parseAccount(api.request(server, "/api/cloud/status"))
    }

    /**
     * A response without a user object means no signed-in account, so the result is null.
     */
    private fun parseAccount(json: JSONObject): Account? {
        // transferConsent stays null unless the field is a JSON boolean, which confirmedLogin
        // reads as "not confirmed".
        val user = json.optJSONObject("user") ?: return null
        return Account(
            user.getString("id"),
            user.optString("email"),
            json.optBoolean("passwordSetupRequired"),
            json.opt("transferConsent") as? Boolean,
        )
    }

    /**
     * Returns the value the server reports back, not the one that was sent.
     */
    suspend fun setTransferConsent(granted: Boolean): Boolean =
        api.request(server, "/api/cloud/transfer-consent", "PUT", JSONObject().put("granted", granted))
            .getBoolean("transferConsent")

    // Falls back to the status endpoint when the response carries no confirmed account.
    @Throws(ApiFailure::class)
    private suspend fun confirmedLogin(result: JSONObject, message: String): Account =
        parseAccount(result)?.takeIf { it.transferConsent != null } ?: account() ?: throw ApiFailure(401, message)

    suspend fun login(
        email: String,
        password: String,
        register: Boolean,
        ageConfirmed: Boolean,
        transferConsent: Boolean,
        withdrawClosure: Boolean = false,
    ): LoginResult {
        // Both confirmations are required locally before any network call.
        require(ageConfirmed) { "请先确认已年满 14 周岁。" }
        require(transferConsent) { "请先确认个人信息出境的单独同意。" }
        // Offline mode for this server is turned off before the request, even if the login then
        // fails.
        offline.deactivate(server)
        val path = if (register) "/api/cloud/signup" else "/api/cloud/login"
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("age14Confirmed", ageConfirmed)
            .put("transferConsent", transferConsent)
            .put("withdrawClosure", withdrawClosure)
        // Sent without an owner, since no account is known yet.
        val result = api.request(server, path, "POST", body)
        // When email verification is required, no account is returned, only a notice to show.
        return if (result.optBoolean("verificationRequired")) {
            LoginResult(notice = "请先到邮箱完成验证，再回来登录。")
        } else {
            LoginResult(confirmedLogin(result, "登录结果尚未确认，请重试"))
        }
    }

    suspend fun captcha(): AuthCaptcha {
        val r = api.request(server, "/api/cloud/challenge")
        val image = r.getString("image")
        // Only base64 SVG data URIs of at most 30,000 characters are accepted.
        require(image.startsWith("data:image/svg+xml;base64,") && image.length <= 30_000)
        return AuthCaptcha(r.getString("id"), image)
    }

    suspend fun sendCode(email: String, captcha: AuthCaptcha, answer: String, ageConfirmed: Boolean, transferConsent: Boolean, resetPassword: Boolean = false): Int {
        require(ageConfirmed) { "请先确认已年满 14 周岁。" }
        require(transferConsent) { "请先确认个人信息出境的单独同意。" }
        val body = JSONObject().put("email", email.trim()).put("challengeId", captcha.id)
            .put("challengeAnswer", answer).put("age14Confirmed", ageConfirmed)
            .put("transferConsent", transferConsent).put("resetPassword", resetPassword)
        val result = api.request(server, "/api/cloud/code", "POST", body)
        // sent must be true, or the check throws.
        check(result.getBoolean("sent"))
        // retryAfter defaults to 60 and is clamped to 1..300; for example 0 becomes 1 and 900
        // becomes 300.
        return result.optInt("retryAfter", 60).coerceIn(1, 300)
    }

    suspend fun verifyCode(email: String, token: String, ageConfirmed: Boolean, transferConsent: Boolean, withdrawClosure: Boolean = false, resetPassword: Boolean = false): Account {
        require(ageConfirmed) { "请先确认已年满 14 周岁。" }
        require(transferConsent) { "请先确认个人信息出境的单独同意。" }
        // As in login, offline mode is turned off before verifying.
        offline.deactivate(server)
        val body = JSONObject().put("email", email.trim()).put("token", token)
            .put("age14Confirmed", ageConfirmed).put("transferConsent", transferConsent)
            .put("withdrawClosure", withdrawClosure).put("resetPassword", resetPassword)
        return confirmedLogin(
            api.request(server, "/api/cloud/verify", "POST", body),
            "验证结果尚未确认，请重试",
        )
    }

    suspend fun setPassword(password: String, confirmation: String): Account {
        // Local password rules run first, and a rule message becomes IllegalArgumentException.
        AuthPolicy.passwordError(password, confirmation)?.let { throw IllegalArgumentException(it) }
        api.request(server, "/api/cloud/password", "POST", JSONObject().put("password", password).put("confirmation", confirmation))
        // The password response is not read; the account is fetched again to confirm the session
        // still holds.
        return account() ?: throw ApiFailure(401, "密码结果尚未确认，请重新登录核对")
    }

    suspend fun checkOnlineSession(owner: String) {
        val value = api.request(server, "/api/cloud/status")
        val observed = parseAccount(value)
        // A missing user or a different user id both throw a 401 ApiFailure.
        if (observed?.id != owner) throw ApiFailure(401, "登录已失效，请重新登录。")
    }

    suspend fun clearClosedAccountSession() {
        // Turns offline mode off and drops the stored session without calling the server.
        offline.deactivate(server)
        api.clearSession(server)
    }

    suspend fun logout() {
        // The origin is captured so that both the request and the session clearing target the same
        // server.
        val origin = server
        offline.deactivate(origin)
        try {
            api.request(origin, "/api/cloud/logout", "POST", JSONObject())
        } finally {
            // The local session is cleared even if the logout request fails or the coroutine is
            // cancelled.
            withContext(NonCancellable) { api.clearSession(origin) }
        }
    }

    suspend fun overview(owner: String): DeckOverview {
        // The offline command's JSON goes through the same parser but is never written to the home
        // cache.
        if (offlineActive) return overview(offline.command(server, owner, JSONObject().put("action", "overview")), owner)
        val origin = server
        val value = try {
            api.request(origin, "/api/mobile/decks", owner = owner)
        } catch (error: ApiFailure) {
            // A 404 is replaced by a message explaining the situation; other failures propagate
            // unchanged.
            if (error.status == 404) throw ApiFailure(404, "登录成功，但服务器尚未更新安卓牌组接口。账号数据没有丢失。")
            throw error
        }
        // The overview is parsed before the cache write, and the cache is tagged with the origin
        // captured before the request.
        return overview(value, owner).also { withContext(Dispatchers.IO) { writeOverviewCache(value, origin) } }
    }

    suspend fun cachedOverview(owner: String): DeckOverview? {
        val origin = server
        return withContext(Dispatchers.IO) {
            // The lock on homeCache is shared with writeOverviewCache. runCatching turns a missing
            // file or bad JSON into null.
            synchronized(homeCache) { runCatching {
                homeCache.openRead().use { input ->
                    // Oversized caches and caches for another server or workspace are ignored.
                    if (input.channel.size() > catalogueCacheLimit) return@withContext null
                    val saved = JSONObject(input.bufferedReader().readText())
                    val overviewJson = saved.getJSONObject("overview")
                    if (saved.optString("origin") != origin || overviewJson.optString("workspaceId") != owner) return@withContext null
                    // A cached overview has no profile, because writeOverviewCache removes it
                    // before saving.
                    overview(overviewJson, owner)
                }
            }.getOrNull() }
        }
    }

    private fun overview(json: JSONObject, owner: String): DeckOverview {
        // Every parsed overview, online, offline or cached, must belong to the requesting
        // workspace.
        check(json.getString("workspaceId") == owner) { "账号空间不匹配，请重新连接" }
        val decksJson = json.getJSONArray("decks")
        val books = (0 until decksJson.length()).map { index ->
            val deck = decksJson.getJSONObject(index)
            val units = deck.optJSONArray("unitNames")
            val trackId = deck.optString("trackId")
            // Account decks are always owned and never samples. optString gives the text "null"
            // for a JSON null trackId, which is turned into an empty string.
            Book(
                id = deck.getString("id"),
                title = deck.getString("title"),
                subtitle = deck.optString("description"),
                count = deck.getInt("cardCount"),
                sample = false,
                owned = true,
                learned = deck.optInt("learnedCount"),
                trackId = trackId.takeIf { it != "null" }.orEmpty(),
                scopeLearned = deck.optInt("scopeLearned"),
                scopeTotal = deck.optInt("scopeTotal"),
                unitNames = units?.let { list ->
                    (0 until list.length()).map { list.getString(it) }
                }.orEmpty(),
                lastStudiedAt = deck.optLong("lastStudiedAt"),
                languageCode = deck.optString("sourceLanguage"),
                languageName = deck.optString("language"),
                level = deck.optString("level"),
                description = deck.optString("description"),
            )
        }
        // The profile is optional; when present, readProfile requires name and avatar.
        val profile = json.optJSONObject("profile")?.let(::readProfile)
        // revision is required, todayLearned defaults to 0 and goal defaults to 10.
        return DeckOverview(
            books,
            json.getInt("revision"),
            json.optInt("todayLearned"),
            json.optInt("goal", 10),
            profile,
        )
    }

    private fun readProfile(json: JSONObject) = PersonalProfile(
        name = json.getString("name"),
        avatar = json.getString("avatar"),
        image = json.optString("image"),
        bio = json.optString("bio"),
    )

    suspend fun saveProfile(owner: String, profile: PersonalProfile): PersonalProfile {
        val response = api.request(
            server,
            "/api/mobile/profile",
            "PUT",
            JSONObject()
                .put("name", profile.name)
                .put("avatar", profile.avatar)
                .put("image", profile.image)
                .put("bio", profile.bio),
            owner,
        )
        // The saved profile counts only for the requesting workspace; its fields are then read
        // from the response.
        check(response.getString("workspaceId") == owner) { "账号空间已切换，请重新加载资料。" }
        return readProfile(response.getJSONObject("profile"))
    }

    suspend fun join(book: Book, owner: String): DeckOverview {
        // book.id is sent as trackId, together with the revision read just before.
        val revision = overview(owner).revision
        val body = JSONObject().put("trackId", book.id).put("revision", revision)
        val json = try {
            api.request(server, "/api/mobile/library-add", "POST", body, owner)
        } catch (error: ApiFailure) {
            // On REVISION_CHANGED the request is sent once more with a newly read revision; any
            // other error, or a second failure, propagates.
            if (error.code != "REVISION_CHANGED") throw error
            body.put("revision", overview(owner).revision)
            api.request(server, "/api/mobile/library-add", "POST", body, owner)
        }
        // The response is itself an overview and is parsed directly.
        return overview(json, owner)
    }

    suspend fun cachedBooks(): List<Book>? {
        val expectedOrigin = server
        return withContext(Dispatchers.IO) {
            try {
                synchronized(catalogueCache) {
                    catalogueCache.openRead().use { stream ->
                        if (stream.channel.size() > catalogueCacheLimit) return@use null
                        val json = JSONObject(stream.readBytes().toString(Charsets.UTF_8))
                        // A catalogue cached from another server is ignored.
                        if (json.optString("origin") != expectedOrigin) return@use null
                        readBooks(json.getJSONObject("catalogue"))
                    }
                }
            } catch (_: IOException) {
                null
            } catch (_: JSONException) {
                null
            }
        }
    }

    suspend fun books(): List<Book> {
        val expectedOrigin = server
        // The catalogue is requested before any cache work, and without an owner.
        val json = api.request(expectedOrigin, "/api/library/catalog?view=summary")
        return withContext(Dispatchers.IO) {
            // Parsing happens before the write, so a catalogue that fails to parse is never
            // cached.
            val books = readBooks(json)
            val envelope = JSONObject()
                .put("origin", expectedOrigin)
                .put("catalogue", json)
                .toString()
                .toByteArray(Charsets.UTF_8)
            synchronized(catalogueCache) {
                if (envelope.size <= catalogueCacheLimit) {
                    try {
                        val stream = catalogueCache.startWrite()
                        try {
                            stream.write(envelope)
                            catalogueCache.finishWrite(stream)
                        } catch (error: IOException) {
                            // failWrite discards the partial file and keeps the previous one; the
                            // error is then caught just below.
                            catalogueCache.failWrite(stream)
                            throw error
                        }
                    } catch (_: IOException) {
                        // Caching is best-effort; the loaded catalogue is still returned.
                    }
                } else {
                    // An oversized catalogue deletes the old cache so an outdated copy is not
                    // served.
                    catalogueCache.delete()
                }
            }
            books
        }
    }

    private fun readBooks(json: JSONObject): List<Book> {
        val tracks = json.getJSONArray("tracks")
        return (0 until tracks.length())
            .map { tracks.getJSONObject(it) }
            .filter { !it.optBoolean("retired") && it.optInt("cardCount") > 0 }
            .map { row ->
                val coverage = row.optJSONObject("contentCoverage")
                // verified_sample status marks a sample and graded_selection marks partial
                // coverage. languageCode falls back to lang, and definitionLanguage defaults to
                // zh-CN. sourceCount comes from coverage.expectedWords, not from contentCoverage.
                Book(
                    id = row.getString("id"),
                    title = row.getString("title"),
                    subtitle = row.optString("subtitle"),
                    count = row.getInt("cardCount"),
                    sample = row.optString("status") == "verified_sample",
                    languageCode = row.optString("sourceLanguage", row.optString("lang")),
                    languageName = row.optString("language"),
                    level = row.optString("level"),
                    description = row.optString("description"),
                    definitionLanguage = row.optString("definitionLanguage", "zh-CN"),
                    coverage = coverage?.let {
                        BookContentCoverage(
                            it.optInt("total"),
                            it.optInt("definition"),
                            it.optInt("pronunciation"),
                            it.optInt("example"),
                            it.optInt("audio")
                        )
                    },
                    partialCoverage = row.optString("status") == "graded_selection",
                    sourceCount = row.optJSONObject("coverage")?.optInt("expectedWords") ?: 0
                )
            }
    }

    suspend fun page(book: Book, pageNumber: Int, owner: String?): WordPage {
        // Pages start at 1.
        require(pageNumber > 0)
        // Page-by-page browsing is refused while offline, with a message.
        check(!offlineActive) { "离线时请使用开始学习；逐页浏览需要联网" }
        val path = if (book.owned) {
            // Owned decks need a non-blank owner and use the mobile cards endpoint, 20 cards per
            // page.
            require(!owner.isNullOrBlank())
            "/api/mobile/cards?deckId=${
                URLEncoder.encode(book.id, "UTF-8")
            }&page=$pageNumber&limit=20"
        } else {
            // A public track id is placed in the path unencoded, so it must match the lowercase id
            // pattern.
            require(book.id.matches(Regex("[a-z0-9-]+")))
            "/api/library/track/${book.id}?page=$pageNumber&limit=20"
        }
        // The owner is sent only for owned decks, and only those are checked against the
        // workspace.
        val response = api.request(server, path, owner = if (book.owned) owner else null)
        check(!book.owned || response.getString("workspaceId") == owner) { "账号空间不匹配，请重新连接" }
        val rows = response.getJSONArray("items")
        return WordPage(
            items = (0 until rows.length()).map { rows.getJSONObject(it).toWord() },
            page = response.getInt("page"),
            pages = response.getInt("pages"),
            total = response.getInt("total"),
            version = response.optString("contentVersion")
        )
    }

    suspend fun study(book: Book, owner: String): StudySession {
        // Only owned decks can be studied.
        require(book.owned)
        if (offlineActive) {
            val command = JSONObject().put("action", "study").put("deckId", book.id)
            // The offline session is parsed by the same study parser, which also checks workspace
            // and deck.
            val response = offline.command(server, owner, command)
            return study(response, book.id, owner)
        }
        val path = "/api/mobile/study?deckId=${
            URLEncoder.encode(book.id, "UTF-8")
        }&renderer=static-v1"
        val response = api.request(server, path, owner = owner)
        // The online response is checked here, and the shared parser checks the same two fields
        // again.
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
        // Rates directly through the offline engine; offlineActive is not checked here.
        val response = offline.rate(server, owner, book.id, card.id, rating)
        return study(response, book.id, owner)
    }

    private fun study(response: JSONObject, deckId: String, owner: String): StudySession {
        // Every session, whether online, offline, undo or schedule, must match the owner and deck.
        check(response.getString("workspaceId") == owner && response.getString("deckId") == deckId)
        val cards = response.getJSONArray("items")
        val units = response.getJSONArray("units")
        val selected = response.getJSONArray("selectedUnitIds")
        val counts = response.getJSONObject("counts")
        val progress = response.getJSONObject("progress")
        // Counts, progress and units are required. groupMode falls back to sequential when absent
        // or blank, and groupSize defaults to 30.
        return StudySession(
            revision = response.getInt("revision"),
            items = (0 until cards.length()).map { cards.getJSONObject(it).toWord() },
            total = response.getInt("total"),
            fresh = counts.getInt("fresh"),
            learning = counts.getInt("learning"),
            review = counts.getInt("review"),
            learned = progress.getInt("learned"),
            scopeTotal = progress.getInt("total"),
            unsupported = response.getInt("unsupportedCount"),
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
        // Only the four rating names are read, and blank labels are skipped; for example
        // {good:"3d", easy:""} gives {good=3d}.
        val hints = interval?.let { row ->
            listOf("again", "hard", "good", "easy").mapNotNull {
                row.optString(it).takeIf(String::isNotBlank)?.let { label -> it to label }
            }.toMap()
        } ?: emptyMap()
        // The definition and example origins are joined with a newline; without a source object
        // both are empty.
        val origins = listOfNotNull(
            source?.optString("definitionOrigin"),
            source?.optString("exampleOrigin")
        ).filter { it.isNotBlank() }.joinToString("\n")
        // Edited cards lose their trusted reading and their English definition.
        val edited = source?.optBoolean("editedByUser") == true
        return Word(
            id = getString("id"),
            front = getString("front"),
            back = getString("back"),
            example = optString("example"),
            translation = optString("exampleTranslation"),
            lang = optString("lang", "en-US"),
            source = origins,
            rich = optBoolean("hasRichTemplate"),
            scheduleToken = optString("scheduleToken"),
            mediaCount = optInt("mediaCount"),
            renderable = optBoolean("supportsNativeReview"),
            hasTyping = optBoolean("hasTyping"),
            grammarNote = optString("grammarNote"),
            reading = optString("phonetic"),
            readingTrusted = !edited && !optBoolean("hasRichTemplate"),
            // The English definition is kept only for unedited cards that carry it bilingually
            englishDefinition = optString("definitionEnglish")
                .takeIf {
                    // The definition is kept when flagged bilingual, or when back is exactly the
                    // authored Chinese text, a newline, "EN · " and the definition. For example,
                    // text X and definition "hello" require back "X\nEN · hello".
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
        // Offline plans are applied locally and return null, so the caller must reload the session
        // itself.
        if (offlineActive) {
            offline.plan(server, owner, book.id, selected, ringSize, groupMode, groupSize)
            return null
        }
        val body = JSONObject()
            .put("deckId", book.id).put("revision", revision)
            .put("unitIds", JSONArray(selected.toList()))
            .put("ringSize", ringSize).put("renderer", "static-v1")
        // Group mode and size are sent only when given, leaving the server's values otherwise.
        if (!groupMode.isNullOrBlank()) body.put("groupMode", groupMode)
        if (groupSize != null) body.put("groupSize", groupSize)
        val json = api.request(server, "/api/mobile/study-plan", "POST", body, owner)
        // The response may omit the session, and then the result is null.
        return json.optJSONObject("study")?.let { study(it, book.id, owner) }
    }

    suspend fun undoLastReview(book: Book, owner: String, revision: Int, requestId: String?): StudySession {
        val body = JSONObject().put("deckId", book.id).put("revision", revision).put("renderer", "static-v1")
        // The request id is sent only when non-blank.
        if (!requestId.isNullOrBlank()) body.put("requestId", requestId)
        val json = api.request(server, "/api/mobile/review-undo", "POST", body, owner)
        return study(json.getJSONObject("study"), book.id, owner)
    }

    suspend fun scheduleCard(book: Book, owner: String, revision: Int, cardId: String, mode: String): StudySession {
        val body = JSONObject().put("deckId", book.id).put("cardId", cardId).put("mode", mode)
            .put("revision", revision).put("renderer", "static-v1")
        // mode is passed through unchanged, and the response must contain a study session.
        val json = api.request(server, "/api/mobile/card-schedule", "POST", body, owner)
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
        // cardId and imageData are added only when non-blank.
        if (!cardId.isNullOrBlank()) body.put("cardId", cardId)
        if (!imageData.isNullOrBlank()) body.put("imageData", imageData)
        val json = api.request(server, "/api/mobile/custom-card", "POST", body, owner)
        // The response carries the updated overview, which is parsed directly.
        return overview(json.getJSONObject("overview"), owner)
    }

    /** 词典查询。 */
    suspend fun lookupDictionary(
        owner: String?,
        word: String,
        lang: String = "",
    ): DictLookupResult {
        // The word is trimmed and URL-encoded; lang is added only when non-blank.
        val q = URLEncoder.encode(word.trim(), "UTF-8")
        val langParam = if (lang.isNotBlank()) "&lang=${URLEncoder.encode(lang.trim(), "UTF-8")}" else ""
        val json = api.request(server, "/api/mobile/dictionary/lookup?q=$q$langParam", "GET", null, owner)
        // 解析跨语言释义 — 显示前 2 条替代释义，带来源语言标签
        val alternatives = json.optJSONArray("alternatives")
        val glosses = buildString {
            if (alternatives != null) {
                // Only the first two alternatives are examined, and a blank one is skipped without
                // looking further. For example, lang "ja-JP" with back "X" gives JA「X」, and two
                // entries are joined with "、".
                for (i in 0 until minOf(2, alternatives.length())) {
                    val it = alternatives.optJSONObject(i) ?: continue
                    // Only the language's primary subtag, in upper case, is kept as the label.
                    val srcLang = it.optString("lang", "").substringBefore("-").uppercase()
                    val back = it.optString("back", "")
                    if (back.isBlank()) continue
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
            altSummary = glosses,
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
        // Only the first 500 items are sent.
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
        val json = api.request(server, "/api/mobile/custom-cards/batch", "POST", body, owner)
        // addedCount falls back to the size of the list passed in.
        val count = json.optInt("addedCount", items.size)
        // The overview is fetched in a separate request after the batch.
        val overview = overview(owner)
        return Pair(overview, count)
    }

    /** 牌组推迟。 */
    suspend fun postponeDeck(owner: String, revision: Int, deckId: String, days: Int): Int {
        val body = JSONObject().put("revision", revision).put("deckId", deckId).put("days", days)
        val json = api.request(server, "/api/mobile/scheduler-postpone", "POST", body, owner)
        // postponedCount defaults to 0.
        return json.optInt("postponedCount", 0)
    }

    /**
     * login fills account after a confirmed sign-in, or notice when email verification is still
     * required.
     */
    data class LoginResult(val account: Account? = null, val notice: String? = null)

    /**
     * The archive response must contain an overview for this owner.
     */
    suspend fun archiveDeck(owner: String, revision: Int, deckId: String) = overview(
        api.request(server, "/api/mobile/deck-archive", "POST", JSONObject().put("revision", revision).put("deckId", deckId), owner).getJSONObject("overview"),
        owner
    )
    suspend fun pending(owner: String) = withContext(Dispatchers.IO) { journal.read(server, owner) }
    /**
     * workspaceId and requestId are required; the other receipt fields default to "" or false.
     */
    private fun receipt(json: JSONObject) = ReviewReceipt(
        json.optBoolean("found"),
        json.getString("workspaceId"),
        json.getString("requestId"),
        json.optString("deckId"),
        json.optString("cardId"),
        json.optString("rating")
    )
    suspend fun submit(p: PendingReview, includeStudy: Boolean = true, onJournaled: () -> Unit = {}): ReviewResult {
        // A rating captured on another server cannot be sent after a switch.
        check(p.server == server) { "服务器已切换，请回到原服务器处理这次评分" }
        // The rating is journaled without cancellation before the request, so it can be recovered
        // through pending if the app dies mid-request.
        withContext(NonCancellable + Dispatchers.IO) { journal.save(p) }
        // Called once the journal write has finished and before the request is sent.
        onJournaled()
        val response = api.request(
            p.server,
            "/api/mobile/review",
            "POST",
            JSONObject()
                .put("deckId", p.deckId)
                .put("cardId", p.cardId)
                .put("rating", p.rating)
                .put("requestId", p.requestId)
                .put("revision", p.revision)
                .put("scheduleToken", p.scheduleToken)
                .put("includeStudy", includeStudy)
                .put("renderer", "static-v1"),
            p.owner
        )
        val body = receipt(response)
        // If ReviewPolicy.acknowledges rejects the receipt, check throws and the journal entry
        // stays for reconcile.
        check(ReviewPolicy.acknowledges(p, body)) { "评分回执不匹配，暂不翻到下一张，请重新核对" }
        // A session that fails to parse becomes null, so a valid receipt is still returned.
        val study = response.optJSONObject("study")?.let { runCatching { study(it, p.deckId, p.owner) }.getOrNull() }
        // The journal entry is cleared only after the receipt has been acknowledged.
        withContext(Dispatchers.IO) { journal.clear(p) }
        return ReviewResult(body, study)
    }
    suspend fun reconcile(p: PendingReview): Boolean {
        check(p.server == server)
        val response = api.request(
            p.server,
            "/api/mobile/review-cancel",
            "POST",
            JSONObject().put("requestId", p.requestId).put("deckId", p.deckId).put("cardId", p.cardId).put("rating", p.rating),
            p.owner
        )
        val body = receipt(response)
        // Both the account and the request id must match before the result is trusted.
        check(body.owner == p.owner && body.requestId == p.requestId) { "账号或回执编号不匹配" }
        // If the server found the rating, the receipt must match it. Otherwise the server must
        // confirm the cancellation before the journal entry is cleared.
        if (body.found) {
            check(ReviewPolicy.acknowledges(p, body)) { "回执与原评分不一致，请保留记录后核对" }
        } else check(response.optBoolean("cancelled")) { "服务器尚未确认取消，请保留待确认记录" }
        withContext(Dispatchers.IO) { journal.clear(p) }
        // Returns whether the server had recorded the original rating.
        return body.found
    }

    suspend fun rightsRequest(
        base: String,
        owner: String?,
        route: String,
        method: String,
        body: JSONObject?
    ): JSONObject {
        check(base == server) { "服务器已切换" }
        // Only the legal route, the request list and a withdraw route are allowed; the withdraw
        // route needs a 36-character id of hex digits and hyphens, for example
        // "/api/account/requests/<id>/withdraw".
        require(
            route == "/api/legal" ||
            route == "/api/account/requests" ||
            Regex("^/api/account/requests/[a-fA-F0-9-]{36}/withdraw$").matches(route)
        )
        return api.request(base, route, method, body, owner)
    }

    private suspend fun writeOverviewCache(json: JSONObject, origin: String) {
        // The profile is removed from the caller's object itself; overview has already read it by
        // the time .also runs.
        json.remove("profile")
        val bytes = JSONObject().put("origin", origin).put("overview", json)
            .toString().toByteArray(Charsets.UTF_8)
        synchronized(homeCache) {
            // An envelope over the cap deletes the cache instead of being written.
            if (bytes.size <= catalogueCacheLimit) {
                try {
                    val out = homeCache.startWrite()
                    try {
                        out.write(bytes)
                        homeCache.finishWrite(out)
                    } catch (error: IOException) {
                        // failWrite keeps the previous file, and the rethrown error is caught just
                        // below.
                        homeCache.failWrite(out); throw error
                    }
                } catch (_: IOException) {
                    // A failed cache write is ignored; the overview is simply not cached.
                }
            } else homeCache.delete()
        }
    }

    private suspend fun completeChallengeRounds(page: ChallengePage?, pending: PendingChallenge) {
        // The finished page is saved under the pending answer's own server before the journal
        // entry is cleared.
        page?.let { saveRound(pending.owner, it, pending.server) }
        challenges.clear(pending)
    }

    private suspend fun renderImages(
        wanted: List<Pair<String, CardMedia>>,
        base: String,
        owner: String,
        book: Book,
        card: Word,
        grants: Map<String, JSONObject?>
    ): Map<String, File?> = coroutineScope {
        // Fetches the file for each (hash, media) pair in parallel, passing the grant for that
        // hash when there is one; if one fetch fails, the others are cancelled.
        wanted.map { (hash, item) ->
            async { hash to media.file(base, owner, book.id, card.id, item, grants[hash]) }
        }.awaitAll().toMap()
    }

    /**
     * Parsing failures become a readable message; cancellation and every other failure pass
     * through unchanged.
     */
    private fun rethrow(error: Throwable): Throwable =
        if (error is JSONException) IllegalStateException("服务器返回了无法识别的内容，请稍后重试", error) else error
}
