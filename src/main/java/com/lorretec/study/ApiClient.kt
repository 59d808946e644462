/*
 * Talks to the study server over HttpURLConnection in three ways: JSON requests with retries,
 * downloading MP3 speech audio, and streaming APKG uploads and downloads. Every call records the
 * `generation` counter when it starts. `invalidate` or `clearSession` increments it, and the call
 * then aborts instead of finishing or storing cookies. Cookies come from two places: the session
 * stored in `vault` for each base URL, and the in-memory guest cookie map. `requestOnce` fills
 * both from Set-Cookie headers. `request` wraps `requestOnce` in a retry loop. `speechAudio` calls
 * it anonymously to obtain a guest cookie before a guest's first request.
 */
package com.lorretec.study

import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ApiClient(private val vault: SessionVault) {
    /**
     * Session epoch; a call that started under an older value gives up at its next check.
     */
    @Volatile private var generation = 0
    /**
     * Keyed by base URL; filled only by `requestOnce` from Set-Cookie and read by `cookie` and the
     * guest path of `speechAudio`.
     */
    private val guestCookies = ConcurrentHashMap<String, String>()

    /**
     * Joins the unexpired stored session cookie and the guest cookie with "; ", for example "s=1;
     * g=2". When neither exists, the empty join turns into null so no Cookie header is set.
     */
    private fun cookie(base: String): String? = listOfNotNull(
        SessionCookie.header(vault.read(base), System.currentTimeMillis()),
        guestCookies[base]
    ).joinToString("; ").ifBlank { null }

    fun invalidate() { generation += 1 }

    suspend fun speechAudio(
        base: String,
        owner: String?,
        body: JSONObject
    ): ByteArray = withContext(Dispatchers.IO) {
        // Snapshot taken before the optional priming request, so a session change during that
        // request is also caught at the check below.
        val startGeneration = generation
        // 访客首次朗读前先匿名请求一次状态接口，以取得访客 cookie。
        if (owner == null && guestCookies[base] == null) requestOnce(base, "/api/cloud/status", "GET", null, null, true)
        val currentJob = currentCoroutineContext()
        currentJob.ensureActive()
        if (startGeneration != generation) throw CancellationException("Session context changed")
        val connection = (URL(base + "/api/speech/audio").openConnection() as HttpURLConnection).apply {
            connectTimeout = 4_500
            readTimeout = 9_000
            // Redirects are not followed, so a redirect status reaches the non-2xx branch below.
            instanceFollowRedirects = false
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("X-Lorretec-Client", "local")
            if (owner == null) {
                val guest = guestCookies[base]
                    ?: throw ApiFailure(503, "游客朗读暂不可用，请刷新词书后重试")
                // The workspace id is the cookie text after its first '=', for example "g=abc"
                // gives "guest_abc".
                setRequestProperty("X-Lorretec-Workspace", "guest_${guest.substringAfter('=')}")
                setRequestProperty("Cookie", guest)
                setRequestProperty("X-Lorretec-Guest-Storage", "browser")
            } else {
                setRequestProperty("X-Lorretec-Workspace", owner)
                // For a signed-in owner the header can carry both the session cookie and any guest
                // cookie for this base.
                cookie(base)?.let { setRequestProperty("Cookie", it) }
            }
            setRequestProperty("Content-Type", "application/json")
        }
    connectionLifetime({ connection.disconnect() }) {
        try {
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val status = connection.responseCode
        // Only an owner's 401 drops the stored session; a guest 401 leaves the vault alone.
        if (status == 401 && owner != null) vault.clear(base)
        if (status !in 200..299) {
            // Only one read of at most 4096 bytes is made, so a longer or fragmented error body
            // yields partial text and the JSON parse may fail.
            val text = connection.errorStream?.use { input ->
                val buffer = ByteArray(4096)
                val count = input.read(buffer)
                if (count > 0) String(buffer, 0, count) else ""
            }
            // A missing or non-JSON body gives null here, which selects the generic message and an
            // empty code.
            val error = runCatching { JSONObject(text ?: "{}") }.getOrNull()
            throw ApiFailure(
                status,
                error?.optString("error")?.takeIf(String::isNotBlank) ?: "在线朗读暂时不可用，请检查连接",
                error?.optString("code") ?: ""
            )
        }
        // Drops parameters such as "; charset=…" before comparing the media type.
        val type = connection.contentType?.substringBefore(';')
        require(type in setOf("audio/mpeg", "audio/mp3")) { "朗读返回的不是音频" }
        // HttpURLConnection reports -1 when there is no Content-Length, which passes this check,
        // so the loop below also enforces the cap.
        val declaredLength = connection.contentLengthLong
        require(declaredLength <= SpeechAudioPolicy.maxBytes) { "朗读音频过大" }
        val output = ByteArrayOutputStream()
        connection.inputStream.use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                currentJob.ensureActive()
                // check throws IllegalStateException rather than CancellationException when the
                // session changed mid-download.
                check(startGeneration == generation)
                val count = input.read(buffer)
                if (count < 0) break
                // The cap is checked before each write against the running total, so the buffer
                // never exceeds maxBytes.
                require(output.size() + count <= SpeechAudioPolicy.maxBytes) { "朗读音频过大" }
                output.write(buffer, 0, count)
            }
        }
        currentJob.ensureActive()
        check(startGeneration == generation)
        output.toByteArray().also {
            // The bytes are returned only if SpeechAudioPolicy.valid accepts them; otherwise
            // IllegalArgumentException is thrown.
            require(SpeechAudioPolicy.valid(it)) { "朗读音频不完整或格式不正确" }
        }
        } finally { connection.disconnect() }
    }
    }

    /**
     * The generation is bumped before the vault is cleared. A `requestOnce` still in flight then
     * fails its generation check before it can write a session back.
     */
    suspend fun clearSession(base: String) = withContext(Dispatchers.IO) {
        invalidate()
        vault.clear(base)
    }

    suspend fun transfer(
        base: String, route: String, owner: String,
        input: InputStream? = null, filename: String = "", destination: File? = null,
        progress: (Long) -> Unit = {}
    ): JSONObject = withContext(Dispatchers.IO) {
        // Only import routes and the APKG export route are accepted; any other route throws
        // IllegalArgumentException before a connection is opened.
        require(route.startsWith("/api/mobile/import/") || route.startsWith("/api/mobile/export/apkg"))
        val startGeneration = generation
        val currentJob = currentCoroutineContext()
        val connection = (URL(base + route).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 120_000
            instanceFollowRedirects = false
            setRequestProperty("X-Lorretec-Client", "local")
            setRequestProperty("X-Lorretec-Workspace", owner)
            cookie(base)?.let { setRequestProperty("Cookie", it) }
        }
        try {
        if (input != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Chunked mode streams the upload in 32 KiB chunks instead of buffering the whole file
            // to compute a length.
            connection.setChunkedStreamingMode(32 * 1024)
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.setRequestProperty(
                "X-Filename",
                URLEncoder.encode(filename, "UTF-8").replace("+", "%20")
            )
            connection.setRequestProperty(
                "X-Anki-Timezone-Offset",
                (-TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000).toString()
            )
            connection.outputStream.use { output ->
                val buffer = ByteArray(32 * 1024)
                var total = 0L
                while (true) {
                    currentJob.ensureActive(); check(startGeneration == generation)
                    val count = input.read(buffer)
                    if (count < 0) break
                    total += count
                    // The 100 MiB cap is checked against the bytes read so far, so an oversized
                    // file fails partway through the upload.
                    require(total <= 100L * 1024 * 1024) { "APKG 超过当前 100MB 导入上限" }
                    output.write(buffer, 0, count)
                    progress(total)
                }
            }
        }
        val status = connection.responseCode
        if (status == 401) vault.clear(base)
        // errorStream can be null for an error with no body; the `?.` below then falls back to an
        // empty buffer.
        val stream = if (status !in 200..299) connection.errorStream else connection.inputStream
        // A destination file is written only on success; errors still take the JSON path so their
        // message can be read.
        if (status in 200..299 && destination != null) {
            var total = 0L
            // APKG 常远大于 JSON 响应上限；导出直接流式落盘。
            stream.use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        currentJob.ensureActive(); check(startGeneration == generation)
                        val n = input.read(buffer)
                        if (n < 0) break
                        total += n
                        require(total <= 512L * 1024 * 1024) { "导出文件超过手机端当前 512MB 上限，请用网页导出" }
                        output.write(buffer, 0, n)
                        progress(total)
                    }
                }
            }
            // The download must contain bytes and, when a length was declared, match it exactly; a
            // truncated stream fails here.
            check(total > 0 && (connection.contentLengthLong < 0 || total == connection.contentLengthLong)) { "下载未完整，请重试" }
            // Export success returns an empty JSONObject because the payload is in the file.
            return@withContext JSONObject()
        }
        val data = stream?.use { input ->
            val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer); if (n < 0) break
                // JSON responses on this path are capped at 1 MiB; exceeding it throws
                // IllegalArgumentException.
                require(output.size() + n <= 1_048_576)
                output.write(buffer, 0, n)
            }
            output
        } ?: ByteArrayOutputStream()
        currentJob.ensureActive(); check(startGeneration == generation)
        // An empty or non-JSON body, including from a null stream, becomes an ApiFailure carrying
        // the HTTP status.
        val json = runCatching { JSONObject(data.toString("UTF-8")) }
            .getOrElse { throw ApiFailure(status, "传输中断，请重试；已有卡片未删除") }
        if (status !in 200..299) {
            throw ApiFailure(status, json.optString("error", "APKG 处理失败"), json.optString("code"))
        }
        json
        } finally { connection.disconnect() }
    }

    /**
     * Retries `requestOnce` as RequestPolicy decides from the method, attempt count, status and
     * route. Status 0 stands for an IOException and -1 for any other exception. For example, a
     * timeout on the first try passes (method, 0, 0, route), then waits delayMillis(0) before
     * attempt 1.
     */
    suspend fun request(
        base: String, route: String, method: String = "GET", body: JSONObject? = null,
        owner: String? = null
    ): JSONObject {
        val startGeneration = generation
        var attempt = 0
        while (true) {
            // Checked before every attempt, so a retry never runs under a changed session.
            if (startGeneration != generation) throw CancellationException("Session context changed")
            try { return requestOnce(base, route, method, body, owner) } catch (error: Exception) {
                // Cancellation and session-change aborts propagate immediately and are never
                // retried.
                if (error is CancellationException) throw error
                val status = when (error) {
                    is ApiFailure -> error.status
                    is IOException -> 0
                    else -> -1
                }
                if (!RequestPolicy.retry(method, attempt, status, route)) {
                    // A network failure that will not be retried surfaces as ApiFailure(0) with a
                    // user-facing message instead of the raw IOException.
                    if (status == 0) throw ApiFailure(0, "暂时无法连接，记录保留，请检查网络后重试")
                    throw error
                }
            }
            delay(RequestPolicy.delayMillis(attempt))
            attempt += 1
        }
    }

    private suspend fun requestOnce(
        base: String, route: String, method: String, body: JSONObject?,
        owner: String?, anonymous: Boolean = false
    ): JSONObject {
        val startGeneration = generation
        return withContext(Dispatchers.IO) {
            val connection = (URL(base + route).openConnection() as HttpURLConnection).apply {
                connectTimeout = 12_000
                // The import commit gets the same 120 s read timeout as `transfer`; all other
                // routes get 20 s.
                readTimeout = if (route == "/api/mobile/import/commit") 120_000 else 20_000
                instanceFollowRedirects = false
                requestMethod = method
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Lorretec-Client", "local")
                owner?.let { setRequestProperty("X-Lorretec-Workspace", it) }
                if (!anonymous) cookie(base)?.let { setRequestProperty("Cookie", it) }
            }
            // 复习请求计时日志默认关闭。
            val measureReview = false
            // With `measureReview` fixed at false, `started`, `headersMs` and the logging block
            // stay inactive.
            val started = if (measureReview) SystemClock.elapsedRealtime() else 0L
            connectionLifetime({ connection.disconnect() }) {
            try {
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = connection.responseCode
                val headersMs = if (measureReview) SystemClock.elapsedRealtime() else 0L
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val data = stream?.use { input ->
                    val out = ByteArrayOutputStream(); val chunk = ByteArray(8192)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val n = input.read(chunk)
                        if (n < 0) break
                        // 离线快照响应上限 16MB，其余响应 4MB。
                        if (out.size() + n > (if (route == "/api/mobile/offline/snapshot") 16 else 4) * 1_048_576) {
                            // error() throws IllegalStateException, which `request` maps to status
                            // -1 for its retry decision.
                            error("这批内容较大，请稍后重试")
                        }
                        out.write(chunk, 0, n)
                    }
                    out.toByteArray()
                } ?: byteArrayOf()
                currentCoroutineContext().ensureActive()
                // This runs before any cookie is stored, so a response arriving after
                // `clearSession` cannot write a session back into the vault.
                if (startGeneration != generation)
                    throw CancellationException("Session context changed")
                val json = try {
                    JSONObject(String(data))
                } catch (error: Exception) {
                    throw ApiFailure(status, "服务器返回了无法识别的内容，请稍后重试")
                }
                if (status !in 200..299) {
                    // 匿名请求的 401 不清除已保存的会话。
                    if (status == 401 && !anonymous) vault.clear(base)
                    throw ApiFailure(
                        status,
                        json.optString("error").takeIf { it.isNotBlank() } ?: "服务器暂时无法处理（$status）",
                        json.optString("code")
                    )
                }
                if (measureReview) {
                    // The Server-Timing value is logged only if every ", "-separated entry looks
                    // like "name;dur=number"; otherwise it is logged as "unavailable".
                    val serverTiming = connection.getHeaderField("Server-Timing").orEmpty().take(400)
                        .takeIf {
                            it.split(", ")
                                .all { item -> item.matches(Regex("[a-z]+;dur=[0-9.]+")) }
                        } ?: "unavailable"
                    Log.i(
                        "LorretecReviewTiming",
                        "headers_ms=${headersMs - started} total_ms=${SystemClock.elapsedRealtime() - started} bytes=${data.size} server=$serverTiming"
                    )
                }
                // HTTP 头名称不区分大小写。
                val cookies = connection.headerFields.entries
                    .filter { it.key.equals("Set-Cookie", ignoreCase = true) }
                    .flatMap { it.value }
                // Cookies are captured only after a 2xx response, since error statuses have
                // already thrown above.
                AuthPolicy.guestCookie(cookies)?.let { guestCookies[base] = it }
                SessionCookie.parse(cookies, System.currentTimeMillis())?.let { vault.write(base, it) }
                json
            } finally {
                connection.disconnect()
            }
            }
        }
    }
}
