/*
 * Downloads, verifies and caches card media under the app's cache directory. manifest lists a
 * card's media from the server. file checks an item's availability and size and gets a link for
 * it, then returns a cached copy if there is one, or calls download. download streams the body
 * into a temporary .part file while hashing it, then hands the file to the disk cache keyed by
 * hash. file runs inside work.run, and clearCache waits for work.whenIdle. safeSvg and
 * cachedMediaData both build on file.
 */
package com.lorretec.study

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext

internal class NativeMediaStore(context: Context, private val api: ApiClient) {
    /**
     * Cached media and temporary .part files both live under this directory, and clearCache
     * deletes all of it.
     */
    private val root = File(context.cacheDir, "card-media-v1")
    private val cache = MediaDiskCache(root)
    private val vault = SessionVault(context)
    private val work = MediaWorkGate()

    suspend fun cacheSize(): Long = withContext(Dispatchers.IO) {
        if (!root.exists()) return@withContext 0L
        // Counts every regular file under root, including leftover .part files.
        root.walkTopDown().filter(File::isFile).fold(0L) { total, file -> total + file.length() }
    }

    suspend fun clearCache() {
        work.whenIdle {
            withContext(Dispatchers.IO) {
                val safeRoot = root.canonicalFile
                val owner = checkNotNull(root.parentFile).canonicalFile
                // The path is resolved first, and deletion only proceeds if the resolved directory
                // still sits directly in root's parent and keeps its expected name.
                check(safeRoot.parentFile == owner && safeRoot.name == "card-media-v1")
                // A false return from deleteRecursively becomes an error, so callers never see a
                // half-cleared cache reported as success.
                if (safeRoot.exists() && !safeRoot.deleteRecursively()) error("部分媒体正在使用，请稍后再清理")
            }
        }
    }

    /**
     * Both ids are URL-encoded so they cannot split the query; for example, "a&b" becomes "a%26b".
     */
    private fun route(deck: String, card: String): String =
        "/api/mobile/media?deckId=${URLEncoder.encode(deck, "UTF-8")}&cardId=${URLEncoder.encode(card, "UTF-8")}"

    suspend fun manifest(server: String, owner: String, deck: String, card: String): List<CardMedia> {
        val body = api.request(server, route(deck, card), owner = owner)
        // The response must echo the requested workspace, deck and card; if any differs, check
        // throws IllegalStateException.
        check(body.getString("workspaceId") == owner && body.getString("deckId") == deck && body.getString("cardId") == card)
        // A truncated list is refused rather than shown partially.
        if (body.optBoolean("truncated")) error("这张卡媒体较多，暂请到网页查看完整内容")
        val items = body.getJSONArray("items")
        return (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            val hash = item.getString("hash").also(MediaPolicy::validateHash)
            val side = item.getString("side").also { require(it == "front" || it == "back") }
            // Missing mime, size or available fields fall back to an empty string, 0 and false. A
            // size of 0 is later rejected by file's 1..limit check.
            CardMedia(hash, side, item.optString("mime"), item.optLong("size"), item.optBoolean("available"))
        }
    }

    suspend fun file(server: String, owner: String, deck: String, card: String, item: CardMedia, authorization: JSONObject? = null): File = work.run(item.audio) {
        withContext(Dispatchers.IO) {
            if (!item.available) throw IllegalArgumentException("原媒体尚未恢复，请稍后重试")
            val limit = MediaPolicy.limit(item.mime)
            // The size must be at least 1 byte and no more than the limit for its mime type.
            if (item.size !in 1L..limit) throw IllegalArgumentException("单个媒体过大，暂请到网页查看")
            // A rejected signed link gets one retry with a freshly requested one.
            repeat(2) { attempt ->
                val body = if (attempt == 0 && authorization != null) authorization else api.request(
                    server,
                    "${route(deck, card)}&hash=${item.hash}",
                    owner = owner
                )
                // The link response must match the item exactly, including size and mime, before
                // its url is used.
                val same = body.getString("workspaceId") == owner && body.getString("deckId") == deck &&
                    body.getString("cardId") == card && body.getString("hash") == item.hash &&
                    body.getLong("size") == item.size && body.getString("mime") == item.mime
                if (!same) throw IllegalStateException("媒体信息已改变，请重新打开卡片")
                // first is the download URL. When second is true, download adds client, workspace
                // and session cookie headers.
                val target = MediaPolicy.target(server, owner, item.hash, body.getString("url"))
                val scope = MediaPolicy.scope(server, owner)
                // This lookup runs only after the link response has been checked against the item.
                cache.find(scope, item.hash, item.size)?.let { return@withContext it }
                try {
                    return@withContext download(server, owner, item, target, scope)
                } catch (failure: ApiFailure) {
                    // A retry happens only for an unflagged target, status 401 or 403, on the
                    // first attempt. For example, a 403 on a passed-in authorization fetches a
                    // fresh link once; a second 403 is rethrown.
                    if (target.second || failure.status !in setOf(401, 403) || attempt > 0) throw failure
                }
            }
            error("")
        }
    }

    /** An SVG resource, fetched like any card media and refused unless SvgPolicy passes it. */
    suspend fun safeSvg(server: String, owner: String, deck: String, card: String, item: CardMedia): File =
        file(server, owner, deck, card, item).also { withContext(Dispatchers.IO) { SvgPolicy.validate(it.readBytes()) } }

    /**
     * A card-render resource: the cached copy when its size and hash match, else fetched. The
     * declared sha256 must be the resource's hash, since files are kept and checked by hash.
     */
    suspend fun cachedMediaData(
        server: String, owner: String, scope: String, deckId: String, cardId: String,
        hash: String, mime: String, size: Long, revision: Int, sha256: String,
    ): File {
        // Mismatches fail before any disk or network access.
        require(sha256 == hash) { "媒体校验失败，请重试" }
        // On a cache miss, file is called with side "front" and available set to true.
        return withContext(Dispatchers.IO) { cache.find(scope, hash, size) }
            ?: file(server, owner, deckId, cardId, CardMedia(hash, "front", mime, size, true))
    }

    private suspend fun download(
        server: String,
        owner: String,
        item: CardMedia,
        target: Pair<String, Boolean>,
        scope: String
    ): File {
        // Captured so the blocking read loop can react to cancellation.
        val context = coroutineContext
        if (!root.isDirectory) check(root.mkdirs())
        // Removes .part files older than 24 hours (86,400,000 ms), which interrupted downloads
        // leave behind.
        root.listFiles()?.filter { it.name.endsWith(".part") && System.currentTimeMillis() - it.lastModified() > 86_400_000L }?.forEach(File::delete)
        val temp = File.createTempFile("download-", ".part", root)
        val connection = URL(target.first).openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx response fails the 200 check below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        if (target.second) {
            connection.setRequestProperty("X-Lorretec-Client", "local")
            connection.setRequestProperty("X-Lorretec-Workspace", owner)
            SessionCookie.header(vault.read(server), System.currentTimeMillis())?.let { connection.setRequestProperty("Cookie", it) }
        }
        return connectionLifetime(connection::disconnect) {
            try {
                // The status is carried on ApiFailure so that file's retry rule can inspect it.
                if (connection.responseCode != 200) throw ApiFailure(connection.responseCode, "媒体加载失败，请重试")
                val digest = MessageDigest.getInstance("SHA-256")
                var bytes = 0L
                connection.inputStream.use { input ->
                    FileOutputStream(temp).use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            context.ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            bytes += count
                            // Reading stops as soon as the count passes the declared size or the
                            // mime limit, so an oversized body is never fully written.
                            if (bytes > item.size || bytes > MediaPolicy.limit(item.mime)) error("媒体大小不正确")
                            digest.update(buffer, 0, count)
                            output.write(buffer, 0, count)
                        }
                    }
                }
                // Lowercase two-digit hex per byte, giving 64 characters, in the same form as
                // item.hash.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (bytes != item.size || actual != item.hash) error("媒体校验失败，请重试")
                // Checked again so a cancelled call adds nothing to the cache.
                context.ensureActive()
                cache.commit(scope, item.hash, temp)
            } finally {
                connection.disconnect()
                // The .part file is deleted on every exit path, whether the download succeeded,
                // failed or was cancelled.
                temp.delete()
            }
        }
    }
}
