/*
 * Runs offline study for one server base and workspace owner, using a local snapshot store, a
 * script engine and a session vault. Reads go through a snapshot kept in memory and reused while
 * its scope key matches. Every path that writes (study commands, download, sync, deactivate,
 * remove, recovery export) holds UploadRuntime.lock. Study commands run through the engine with
 * the stored events, and the returned event is appended in a NonCancellable block. Download needs
 * zero pending events and replaces the snapshot only after all media is pinned. Sync uploads the
 * events and deactivates the owner; download, sync, deactivate and remove also clear the cache and
 * close the engine.
 */
package com.lorretec.study

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

internal class NativeOffline(
    private val context: Context,
    private val api: ApiClient,
    private val media: NativeMediaStore
) {
    internal val store = OfflineStore(context)
    internal val engine = OfflineEngine(context)
    private val vault = SessionVault(context)
    /**
     * Last snapshot read by loadPackage, reused only while cachedKey equals the requested scope;
     * reset to null with an empty key after download, sync, deactivate and remove.
     */
    @Volatile
    internal var cachedPackage: JSONObject? = null
    @Volatile
    internal var cachedKey = ""

    fun close() {
        engine.close()
        store.close()
    }

    fun owner(base: String): String? =
        store.active(base)

    fun active(base: String): Boolean =
        store.active(base) != null

    suspend fun account(base: String): Account? = withContext(Dispatchers.IO) {
        // Returns null when no owner is active for this base; the vault is checked before the
        // snapshot, so an expired session surfaces as a 401 even when offline data exists.
        val owner = store.active(base) ?: return@withContext null
        vault.read(base)
            ?: throw ApiFailure(401, "本机登录已到期，请联网登录原账号；离线记录保留")
        val snapshot = store.read(base, owner)
            ?: throw IllegalStateException("离线资料待更新，请联网上传或重新下载")
        val account = snapshot.getJSONObject("account")
        // The third Account argument is always false on this path.
        Account(owner, account.getString("email"), false)
    }

    private suspend fun pkg(base: String, owner: String): JSONObject = withContext(Dispatchers.IO) {
        loadPackage(base, owner)
    }

    private suspend fun loadPackage(base: String, owner: String): JSONObject {
        val key = MediaPolicy.scope(base, owner)
        // A cache hit needs both a matching scope key and a non-null package; otherwise the
        // snapshot is read from the store again.
        return if (cachedKey == key && cachedPackage != null) cachedPackage!! else {
            // Before caching, the snapshot is tagged with its scope under "nativeScope", so the
            // engine receives that key with the package.
            store.read(base, owner)?.put("nativeScope", key)?.also {
                cachedKey = key
                cachedPackage = it
            } ?: error("还没有可用离线资料，请先联网下载")
        }
    }

    suspend fun command(base: String, owner: String, event: JSONObject): JSONObject =
        UploadRuntime.lock.withLock {
            commandUnlocked(base, owner, event)
        }

    // Caller must already hold UploadRuntime.lock.
    private suspend fun commandUnlocked(base: String, owner: String, event: JSONObject): JSONObject {
        // Rejects the command when the active owner changed after the caller loaded its screen,
        // for example after sync or deactivate cleared it.
        if (store.active(base) != owner)
            throw IllegalStateException("离线状态已更新，请返回主页重新读取学习记录")
        val pack = pkg(base, owner)
        // Events are read from the store on every command and are not cached, so the engine sees
        // appends from earlier commands.
        val events = withContext(Dispatchers.IO) { store.events(base, owner) }
        return engine.execute(
            pack,
            events,
            event.put("at", System.currentTimeMillis())
        )
    }

    suspend fun rate(base: String, owner: String, deckId: String, cardId: String, rating: String): JSONObject =
        mutate(
            base,
            owner,
            "review",
            JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("deckId", deckId)
                .put("cardId", cardId)
                .put("rating", rating)
                .put("at", System.currentTimeMillis())
        )

    suspend fun challengeAnswer(base: String, owner: String, pending: PendingChallenge,
                                page: ChallengePage): Pair<ChallengeReceipt, ChallengePage> =
        UploadRuntime.lock.withLock {
            val event = JSONObject()
                .put("id", pending.requestId)
                .put("deckId", pending.deckId)
                .put("cardId", pending.cardId)
                .put("mode", pending.mode)
                .put("answer", pending.answer)
                .put("at", System.currentTimeMillis())
            val result = commandUnlocked(
                base,
                owner,
                JSONObject().put("action", "challenge-answer").put("event", event)
            )
            // For example, with correctCount 3 and a correct answer, the saved round has
            // correctCount 4 and feedback true.
            val correct = result.getBoolean("correct")
            val next = page.copy(
                correctCount = page.correctCount + if (correct) 1 else 0,
                saved = true,
                feedback = correct,
                lastRequestId = pending.requestId
            )
            // Persist the event together with the updated round, even if the caller is cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                // The event and the encoded round, keyed by deck and mode, go to the store in one
                // call.
                store.append(
                    base,
                    owner,
                    result.getJSONObject("event"),
                    ChallengeRoundCodec.key(page.deckId, page.mode),
                    ChallengeRoundCodec.encode(next)
                )
            }
            Pair(ChallengeReceipt(pending.requestId, false, correct), next)
        }

    suspend fun plan(base: String, owner: String, deckId: String, ids: Set<String>, size: Int,
                     groupMode: String? = null, groupSize: Int? = null): JSONObject {
        val event = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("deckId", deckId)
            .put("unitIds", JSONArray(ids.toList()))
            .put("ringSize", size)
            .put("at", System.currentTimeMillis())
        // A blank groupMode is left out, but groupSize is added whenever it is non-null, including
        // 0.
        if (!groupMode.isNullOrBlank()) event.put("groupMode", groupMode)
        if (groupSize != null) event.put("groupSize", groupSize)
        return mutate(base, owner, "plan", event)
    }

    private suspend fun mutate(base: String, owner: String, action: String, event: JSONObject): JSONObject =
        UploadRuntime.lock.withLock {
            val result = commandUnlocked(
                base,
                owner,
                JSONObject().put("action", action).put("event", event)
            )
            // Once the engine has produced the event, the append finishes even if the caller is
            // cancelled, so the study state it returned is backed by a stored event.
            withContext(NonCancellable + Dispatchers.IO) {
                store.append(base, owner, result.getJSONObject("event"))
            }
            result.getJSONObject("study")
        }

    suspend fun activate(base: String, owner: String) {
        withContext(Dispatchers.IO) {
            // Without a stored session, check throws IllegalStateException and nothing is
            // activated.
            check(vault.read(base) != null)
            val snapshot = store.read(base, owner)
                ?: throw IllegalStateException("请先下载离线资料")
            // A snapshot built for a different engine hash cannot be activated; it must be
            // uploaded and downloaded again.
            if (snapshot.optString("engineHash") != engine.hash)
                throw IllegalStateException("离线算法版本已更新，请先上传待同步记录并重新下载离线资料")
            store.activate(base, owner)
        }
    }

    suspend fun deactivate(base: String) {
        UploadRuntime.lock.withLock {
            withContext(Dispatchers.IO) {
                // The store is written only when some owner is active for this base.
                if (store.active(base) != null) store.activate(base, null)
                cachedPackage = null
                cachedKey = ""
            }
            engine.close()
        }
    }

    suspend fun remove(base: String, owner: String) = UploadRuntime.lock.withLock {
        withContext(Dispatchers.IO) {
            store.remove(base, owner)
            cachedPackage = null
            cachedKey = ""
            // The cache is cleared whatever owner it held, so the next read reloads from the
            // store.
            engine.close()
        }
    }

    suspend fun recovery(base: String, owner: String): File = UploadRuntime.lock.withLock {
        withContext(Dispatchers.IO) {
            // Export passes allowStale = true, unlike the reads used for studying, so data can be
            // recovered from a snapshot those reads refuse.
            val snapshot = store.read(base, owner, allowStale = true)
                ?: throw IllegalStateException("没有可导出的本机资料")
            // The temp file in cacheDir is deleted and the error rethrown on any failure, so
            // callers only ever receive a fully written file.
            val file = File.createTempFile("offline-recovery-", ".json", context.cacheDir)
            try {
                val value = JSONObject()
                    .put("format", "lorretec-offline-recovery-v1")
                    .put("server", base)
                    .put("owner", owner)
                    .put("snapshot", snapshot)
                    .put("events", store.events(base, owner))
                file.bufferedWriter().use { writer -> writer.write(value.toString()) }
                file
            } catch (err: Exception) {
                file.delete()
                throw err
            }
        }
    }

    suspend fun count(base: String, owner: String): Int = withContext(Dispatchers.IO) {
        store.eventCount(base, owner)
    }

    suspend fun ready(base: String, owner: String): List<String> = withContext(Dispatchers.IO) {
        // Returns an empty list when there is no snapshot or its engine hash does not match.
        val snapshot = store.read(base, owner)
            ?.takeIf { it.optString("engineHash") == engine.hash }
        val value = snapshot?.getJSONArray("deckIds") ?: JSONArray()
        (0 until value.length()).map { value.getString(it) }
    }

    private fun manifest(pack: JSONObject, cardId: String): List<CardMedia> {
        // A card without a media entry yields an empty list; a package without a "media" object
        // makes getJSONObject throw.
        val array = pack.getJSONObject("media").optJSONArray(cardId) ?: JSONArray()
        return (0 until array.length()).map {
            val item = array.getJSONObject(it)
            CardMedia(
                item.getString("hash"),
                item.getString("side"),
                item.getString("mime"),
                item.getLong("size"),
                item.getBoolean("available")
            )
        }
    }

    suspend fun manifest(base: String, owner: String, card: String): List<CardMedia> =
        manifest(pkg(base, owner), card)

    suspend fun file(base: String, owner: String, item: CardMedia): File = withContext(Dispatchers.IO) {
        loadFile(item, base, owner)
    }

    private suspend fun loadFile(item: CardMedia, base: String, owner: String): File {
        // Throws IllegalArgumentException for media left out of the snapshot, before the store is
        // consulted.
        require(item.available) { "离线资料未包含此媒体，请联网重新下载含媒体的资料" }
        return store.media(base, owner, item)
            ?: error("离线媒体缺失或损坏，请保留记录并联网重新下载")
    }

    suspend fun render(base: String, owner: String, book: Book, card: Word,
                       answer: Boolean, typed: String): CardRender {
        // Rendering goes through command, so it takes the lock and checks the active owner but
        // appends no event.
        val result = command(
            base,
            owner,
            JSONObject()
                .put("action", "render")
                .put("deckId", book.id)
                .put("cardId", card.id)
                .put("answer", answer)
                .put("typed", typed)
        )
        val available = manifest(base, owner, card.id)
        val hashes = result.getJSONArray("hashes")
        val paths = buildMap {
            for (index in 0 until hashes.length()) {
                val hash = hashes.getString(index)
                // Every hash the engine names must have an available manifest entry; a single
                // missing one aborts the whole render.
                val item = available.firstOrNull { it.hash == hash && it.available }
                    ?: throw IllegalStateException("离线题面资源未完整下载")
                put(hash, file(base, owner, item))
            }
        }
        var typedResult: TypedComparison? = null
        val compare = result.optJSONObject("comparison")
        if (compare != null) {
            typedResult = TypedComparison(
                compare.getBoolean("correct"),
                compare.getString("provided"),
                compare.getString("expected")
            )
        }
        // The mime map covers every manifest entry of the card, including unavailable ones.
        return CardRender(result.getString("html"), paths, typedResult,
            available.associate { it.hash to it.mime })
    }

    suspend fun download(base: String, owner: String, deckId: String, audio: Boolean,
                         progress: (String) -> Unit) = UploadRuntime.lock.withLock {
        withContext(Dispatchers.IO) {
            // Download is refused while events are pending, because the snapshot they were
            // recorded against would be replaced.
            if (store.eventCount(base, owner) != 0)
                throw IllegalStateException("请先上传离线记录，再更新下载资料")
            val old = store.read(base, owner, allowStale = true)
            val oldDecks = old?.getJSONArray("deckIds") ?: JSONArray()
            val ids = (0 until oldDecks.length())
                .map { oldDecks.getString(it) }.plus(deckId).distinct()
            progress("正在准备词书与学习记录…")
            val response = api.request(
                base,
                "/api/mobile/offline/snapshot",
                "POST",
                JSONObject().put("deckIds", JSONArray(ids)).put("audio", audio),
                owner
            )
            // Owner and engine hash are checked before any media or snapshot is written, so a
            // mismatch leaves existing data untouched.
            if (response.getString("workspaceId") != owner ||
                response.getString("engineHash") != engine.hash)
                throw IllegalStateException("服务端与App离线算法版本不一致，请先更新App；已有资料保留")
            // Card id -> id of the deck that contains it.
            val owners = mutableMapOf<String, String>()
            val decks = response.getJSONObject("state").getJSONArray("decks")
            for (i in 0 until decks.length()) {
                val book = decks.getJSONObject(i)
                val words = book.getJSONArray("cards")
                for (j in 0 until words.length()) {
                    owners[words.getJSONObject(j).getString("id")] = book.getString("id")
                }
            }
            // Parses the response with the same manifest reader; distinctBy keeps the first card
            // for a shared hash, so each file is fetched once under that card's deck.
            val items = response.getJSONObject("media").keys()
                .asSequence()
                .flatMap { card -> manifest(response, card).map { card to it }.asSequence() }
                .filter { it.second.available }
                .distinctBy { it.second.hash }
                .toList()
            items.forEachIndexed { index, pair ->
                coroutineContext.ensureActive()
                progress("正在下载媒体 ${index + 1} / ${items.size}")
                // Media already in the store is skipped, so a repeated download only fetches what
                // is missing.
                if (store.media(base, owner, pair.second) == null) {
                    // checkNotNull throws when a media card belongs to no deck in the response
                    // state.
                    val cardDeck = checkNotNull(owners[pair.first])
                    val file = media.file(base, owner, cardDeck, pair.first, pair.second)
                    // SVG bytes are validated before pinning; a validation error aborts the
                    // download.
                    if (pair.second.mime == "image/svg+xml") SvgPolicy.validate(file.readBytes())
                    store.pin(base, owner, pair.second, file)
                }
            }
            // The snapshot is stored only after every media item succeeded, so it never refers to
            // missing files from this run.
            store.put(base, owner, response)
            cachedPackage = null
            cachedKey = ""
            engine.close()
        }
    }

    suspend fun sync(base: String, owner: String) {
        UploadRuntime.lock.withLock {
            withContext(Dispatchers.IO) {
                vault.read(base) ?: error("请先联网登录原账号")
                val snapshot = store.read(base, owner, allowStale = true)
                    ?: error("请保留离线资料后核对")
                val events = store.events(base, owner)
                // With nothing to upload, the owner is deactivated without any network request.
                if (events.length() <= 0) {
                    store.activate(base, null)
                    engine.close()
                    return@withContext
                }
                // The request id comes from store.batch and is checked again in the receipt below.
                val requestId = store.batch(base, owner)
                val response = api.request(
                    base,
                    "/api/mobile/offline/sync",
                    "POST",
                    JSONObject()
                        .put("requestId", requestId)
                        .put("snapshotId", snapshot.getString("snapshotId"))
                        .put("events", events),
                    owner
                )
                // The receipt must echo the owner and request id and count exactly the uploaded
                // events; otherwise the events stay stored.
                if (response.getString("workspaceId") != owner ||
                    response.getString("requestId") != requestId ||
                    response.getInt("count") != events.length())
                    error("离线上传回执不匹配，记录保留")
                // After the server accepted the batch, acknowledgement runs even if the caller is
                // cancelled, so the same events are not left pending.
                withContext(NonCancellable + Dispatchers.IO) {
                    syncDone(base, owner, events)
                }
                store.activate(base, null)
                engine.close()
            }
        }
    }

    private suspend fun syncDone(base: String, owner: String, events: JSONArray) {
        // Passes the number of uploaded events to store.acknowledged.
        store.acknowledged(base, owner, events.length())
        store.activate(base, null)
        cachedPackage = null
        cachedKey = ""
        engine.close()
    }
}
