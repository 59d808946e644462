package com.lorretec.study

import android.util.AtomicFile
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class LibraryRepository(
    private val api: ApiClient,
    private val catalogueCache: AtomicFile,
    private val catalogueCacheLimit: Int,
) {

    private fun overview(json: JSONObject, owner: String): DeckOverview {
        // Data from another workspace is refused rather than merged into this account.
        check(json.getString("workspaceId") == owner) { "账号空间不匹配，请重新连接" }
        val decksJson = json.getJSONArray("decks")
        val books = (0 until decksJson.length()).map { index ->
            val deck = decksJson.getJSONObject(index)
            val units = deck.optJSONArray("unitNames")
            // A JSON null comes back from optString as the text "null", which is mapped to empty
            // below.
            val trackId = deck.optString("trackId")
            Book(
                id = deck.getString("id"),
                title = deck.getString("title"),
                subtitle = deck.optString("description"),
                wordCount = deck.getInt("cardCount"),
                isSample = false,
                isJoined = true,
                learned = deck.optInt("learnedCount"),
                trackId = trackId.takeIf { it != "null" }.orEmpty(),
                scopeLearned = deck.optInt("scopeLearned"),
                scopeTotal = deck.optInt("scopeTotal"),
                unitNames = units?.let { list ->
                    (0 until list.length()).map { list.getString(it) }
                }.orEmpty(),
                lastStudiedAt = deck.optLong("lastStudiedAt"),
                sourceLanguage = deck.optString("sourceLanguage"),
                targetLanguage = deck.optString("language"),
                level = deck.optString("level"),
                description = deck.optString("description"),
            )
        }
        val profile = json.optJSONObject("profile")?.let(::readProfile)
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
        ) as JSONObject
        check(response.getString("workspaceId") == owner) { "账号空间已切换，请重新加载资料。" }
        return readProfile(response.getJSONObject("profile"))
    }

    suspend fun join(book: Book, owner: String): DeckOverview {
        // The add request carries the current revision so the server can reject it if the library
        // changed in between.
        val revision = overview(owner).revision
        val body = JSONObject().put("trackId", book.id).put("revision", revision)
        val json = try {
            api.request(server, "/api/mobile/library-add", "POST", body, owner) as JSONObject
        } catch (error: ApiFailure) {
            // Only a stale revision is retried, and only once with a fresh revision; any other
            // failure, or a second failure, reaches the caller.
            if (error.code != "REVISION_CHANGED") throw error
            body.put("revision", overview(owner).revision)
            api.request(server, "/api/mobile/library-add", "POST", body, owner) as JSONObject
        }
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
                        // A cache written for a different server is ignored rather than shown as
                        // this server's catalogue.
                        if (json.optString("origin") != expectedOrigin) return@use null
                        readBooks(json.getJSONObject("catalogue"))
                    }
                }
            } catch (_: IOException) {
                // A missing or unreadable cache means "no cached books", not an error.
                null
            } catch (_: JSONException) {
                null
            }
        }
    }

    suspend fun books(): List<Book> {
        // The server is read once, so the cache is tagged with the origin this catalogue was
        // actually fetched from.
        val expectedOrigin = server
        val json = api.request(expectedOrigin, "/api/library/catalog?view=summary") as JSONObject
        return withContext(Dispatchers.IO) {
            val books = readBooks(json)
            val envelope = JSONObject()
                .put("origin", expectedOrigin)
                .put("catalogue", json)
                .toString()
                .toByteArray(Charsets.UTF_8)
            // Same lock as the reader, so a read never overlaps a write of the file.
            synchronized(catalogueCache) {
                if (envelope.size <= catalogueCacheLimit) {
                    try {
                        val stream = catalogueCache.startWrite()
                        try {
                            stream.write(envelope)
                            catalogueCache.finishWrite(stream)
                        } catch (error: IOException) {
                            // The partial write is discarded and the previous cache is kept.
                            catalogueCache.failWrite(stream)
                            throw error
                        }
                    } catch (_: IOException) {
                        // Caching is best-effort; the loaded catalogue is still returned.
                    }
                } else {
                    // Too large to cache, so the old copy is removed rather than left to be served
                    // as current.
                    catalogueCache.delete()
                }
            }
            books
        }
    }

}
