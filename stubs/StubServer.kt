// Stands in for the app's own server: the HTTP API the app calls (ApiClient and its callers), on
// 127.0.0.1, with cookie sessions per account, the guest cookie and each account's workspace, all
// in memory and seeded from seed.json. Start it with StubServer().start() or run main.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StubServer(
    seed: JSONObject = JSONObject(StubServer::class.java.getResource("/seed.json")!!.readText()),
    apk: File? = null,
    /** The offline engine's version, as the app's assets/offline/manifest.json names it. */
    private val engineHash: String = File("src/main/assets/offline/manifest.json").takeIf { it.isFile }
        ?.let { JSONObject(it.readText()).getString("hash") } ?: "",
) {
    private class Call(val exchange: HttpExchange, val path: String, val query: Map<String, String>, val raw: ByteArray) {
        val cookies = mutableListOf<String>()
        val body: JSONObject by lazy { if (raw.isEmpty()) JSONObject() else JSONObject(String(raw)) }
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
        fun cookie(name: String) = header("Cookie")?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')
        fun param(name: String) = query[name] ?: throw StubError(400, "BAD_REQUEST", "缺少参数 $name")
    }

    private class Reply(val bytes: ByteArray, val type: String = "application/json; charset=utf-8", val status: Int = 200)

    private val lock = Any()
    private val accounts = LinkedHashMap<String, Account>()
    private val tracks = LinkedHashMap<String, Deck>()
    private val sessions = mutableMapOf<String, String>()
    private val guests = mutableSetOf<String>()
    private val codes = mutableMapOf<String, Pair<String, Long>>()
    private val imports = mutableMapOf<String, Triple<String, ApkgPackage, Long>>()
    private val faults = mutableMapOf<String, ArrayDeque<Pair<Int, String>>>()
    private val rewrites = mutableMapOf<String, ArrayDeque<(JSONObject) -> Unit>>()
    private val legal = seed.getJSONObject("legal")
    private val release = seed.getJSONObject("release")
    private val updates = StubUpdateHost(apk)
    val mail = StubMail()
    val captcha = StubCaptcha()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    init {
        seed.getJSONArray("tracks").objects().forEach { tracks[it.getString("id")] = seedDeck(it, it.getString("id")) }
        seed.getJSONArray("accounts").objects().forEach { json ->
            val account = Account(json.getString("id"), json.getString("email"), json.getString("password"))
            json.optJSONObject("profile")?.let { profile -> profile.keys().forEach { account.profile.put(it, profile.get(it)) } }
            json.optJSONArray("decks")?.objects()?.forEach { account.decks[it.getString("id")] = seedDeck(it, "") }
            accounts[account.id] = account
        }
    }

    val port: Int get() = checkNotNull(http).address.port
    val base: String get() = "http://127.0.0.1:$port"

    /** Port 0 takes a free one. */
    fun start(port: Int = 0): StubServer = apply {
        pool = Executors.newCachedThreadPool()
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            executor = pool
            start()
        }
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
    }

    /** The next request to [path] fails with [status] and [code], as a busy or changed server would answer it. */
    fun failNext(path: String, status: Int, code: String = "", times: Int = 1) = synchronized(lock) {
        repeat(times) { faults.getOrPut(path) { ArrayDeque() }.addLast(status to code) }
    }

    /** The next JSON answer from [path] is changed on its way out, as a mixed-up proxy or cache would deliver it. */
    fun rewriteNext(path: String, change: (JSONObject) -> Unit) = synchronized(lock) {
        rewrites.getOrPut(path) { ArrayDeque() }.addLast(change)
    }

    /** Drops every signed-in session, as an expiry on the server does. */
    fun expireSessions() = synchronized(lock) { sessions.clear() }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val call = Call(exchange, uri.rawPath, query, exchange.requestBody.use { it.readBytes() })
            val (reply, change) = synchronized(lock) {
                faults[call.path]?.removeFirstOrNull()?.let { (status, code) -> throw StubError(status, code, "服务器暂时无法处理（$status）") }
                val reply = route(call, exchange.requestMethod)
                call.cookies.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
                reply to rewrites[call.path]?.removeFirstOrNull()
            }
            // Changed outside the lock: an answer held on its way out holds up no other request.
            change?.let { Reply(json(JSONObject(String(reply.bytes)).also(it))) } ?: reply
        } catch (error: StubError) {
            Reply(json(JSONObject().put("error", error.message).put("code", error.code)), status = error.status)
        } catch (error: JSONException) {
            Reply(json(JSONObject().put("error", "请求内容不正确").put("code", "BAD_REQUEST")), status = 400)
        } catch (error: Exception) {
            error.printStackTrace()
            Reply(json(JSONObject().put("error", "服务器内部错误").put("code", "INTERNAL")), status = 500)
        }
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, reply.bytes.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(reply.bytes) }
    }

    private fun json(value: JSONObject) = value.toString().toByteArray()
    private fun ok(value: JSONObject) = Reply(json(value))

    private fun signedIn(call: Call): Account? = call.cookie("shiyi_session")?.let(sessions::get)?.let(accounts::get)

    /** The signed-in account whose workspace the request names. */
    private fun owner(call: Call): Account {
        val account = signedIn(call) ?: throw StubError(401, "AUTH_REQUIRED", "登录已失效，请重新登录。")
        if (call.header("X-Lorretec-Workspace") != account.id) throw StubError(403, "WORKSPACE_MISMATCH", "账号空间不匹配，请重新连接")
        return account
    }

    private fun consent(body: JSONObject) {
        if (!body.optBoolean("age14Confirmed") || !body.optBoolean("transferConsent"))
            throw StubError(400, "CONSENT_REQUIRED", "请先确认年龄与个人信息出境同意")
    }

    private fun byEmail(email: String) = accounts.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    private fun sendCode(email: String) {
        val code = (100000 + randomHex(8).toLong(16) % 900000).toString()
        codes[email.lowercase()] = code to System.currentTimeMillis()
        // The code is never mailed: StubMail only prints it to standard error and keeps the latest
        // one under the address as typed in mail.sent. A test reads it there, while a real mail
        // service would deliver it to the inbox. The codes map stores the address lowercased.
        mail.send(email, code)
    }

    /** Opens a session after the closure check; a pending closure is withdrawn only when asked. */
    private fun signIn(call: Call, account: Account, body: JSONObject): JSONObject {
        account.tickets.values.filter { it.getString("kind") == "close_account" && it.getString("status") == "pending_review" }.forEach {
            if (!body.optBoolean("withdrawClosure")) throw StubError(403, "ACCOUNT_CLOSURE_PENDING", "账号正在注销审核中；登录并撤回注销后可继续使用")
            it.put("status", "withdrawn").put("notice", "已撤回注销申请")
        }
        account.transferConsent = true
        val token = randomHex(64)
        sessions[token] = account.id
        call.cookies += "shiyi_session=$token; Path=/; HttpOnly; SameSite=Lax; Max-Age=2592000"
        return status(account)
    }

    private fun status(account: Account?) = if (account == null) JSONObject() else JSONObject()
        .put("user", JSONObject().put("id", account.id).put("email", account.email))
        .put("passwordSetupRequired", account.passwordSetupRequired).put("transferConsent", account.transferConsent)

    private fun route(call: Call, method: String): Reply {
        val body = if (method != "GET" && call.path != "/api/mobile/import/preview") call.body else JSONObject()
        val now = System.currentTimeMillis()
        val path = call.path
        return when {
            method == "GET" && path == "/api/cloud/status" -> {
                val guest = call.cookie("shiyi_guest")?.takeIf { it in guests }
                if (guest == null && call.header("Cookie")?.contains("shiyi_session=") != true) {
                    val value = randomHex(48)
                    guests += value
                    call.cookies += "shiyi_guest=$value; Path=/; HttpOnly; SameSite=Lax; Max-Age=31536000"
                }
                ok(status(signedIn(call)))
            }
            method == "POST" && (path == "/api/cloud/login" || path == "/api/cloud/signup") -> {
                consent(body)
                val email = body.getString("email").trim()
                val password = body.getString("password")
                val existing = byEmail(email)
                if (path.endsWith("signup")) {
                    if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw StubError(400, "EMAIL_INVALID", "邮箱格式不正确")
                    if (existing != null && existing.verified) throw StubError(409, "EMAIL_TAKEN", "该邮箱已注册，请直接登录")
                    val account = existing ?: Account("u-" + randomHex(12), email, password).also { accounts[it.id] = it }
                    account.verified = false; account.password = password
                    sendCode(email)
                    return ok(JSONObject().put("verificationRequired", true))
                }
                if (existing == null || existing.password == null || existing.password != password)
                    throw StubError(401, "INVALID_CREDENTIALS", "邮箱或密码不正确")
                if (!existing.verified) { sendCode(email); return ok(JSONObject().put("verificationRequired", true)) }
                ok(signIn(call, existing, body))
            }
            method == "GET" && path == "/api/cloud/challenge" -> ok(captcha.issue())
            method == "POST" && path == "/api/cloud/code" -> {
                consent(body)
                val email = body.getString("email").trim()
                if (!captcha.check(body.getString("challengeId"), body.getString("challengeAnswer")))
                    throw StubError(400, "CAPTCHA_INVALID", "图形验证码不正确，请换一张")
                if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw StubError(400, "EMAIL_INVALID", "邮箱格式不正确")
                val last = codes[email.lowercase()]?.second ?: 0
                if (now - last < 60_000) throw StubError(429, "CODE_TOO_SOON", "发送太频繁，请 ${(60_000 - (now - last)) / 1000 + 1} 秒后再试")
                sendCode(email)
                ok(JSONObject().put("sent", true).put("retryAfter", 60))
            }
            method == "POST" && path == "/api/cloud/verify" -> {
                consent(body)
                val email = body.getString("email").trim()
                val (code, sentAt) = codes[email.lowercase()] ?: throw StubError(400, "CODE_INVALID", "验证码不正确或已过期")
                if (code != body.getString("token").trim() || now - sentAt > 10 * 60_000) throw StubError(400, "CODE_INVALID", "验证码不正确或已过期")
                codes.remove(email.lowercase())
                val account = byEmail(email) ?: Account("u-" + randomHex(12), email, null).also {
                    it.passwordSetupRequired = true
                    accounts[it.id] = it
                }
                account.verified = true
                if (body.optBoolean("resetPassword")) account.passwordSetupRequired = true
                ok(signIn(call, account, body))
            }
            method == "PUT" && path == "/api/cloud/transfer-consent" -> {
                val account = signedIn(call) ?: throw StubError(401, "AUTH_REQUIRED", "请先登录")
                account.transferConsent = body.getBoolean("granted")
                ok(JSONObject().put("transferConsent", account.transferConsent))
            }
            method == "POST" && path == "/api/cloud/password" -> {
                val account = signedIn(call) ?: throw StubError(401, "AUTH_REQUIRED", "请先登录")
                val password = body.getString("password")
                if (password.length !in 8..128 || !password.any(Char::isLetter) || !password.any(Char::isDigit))
                    throw StubError(400, "PASSWORD_WEAK", "密码需为8–128位，并包含字母和数字")
                if (password != body.getString("confirmation")) throw StubError(400, "PASSWORD_MISMATCH", "两次输入的密码不一致")
                account.password = password
                account.passwordSetupRequired = false
                ok(JSONObject().put("ok", true))
            }
            method == "POST" && path == "/api/cloud/logout" -> {
                call.cookie("shiyi_session")?.let(sessions::remove)
                call.cookies += "shiyi_session=; Path=/; HttpOnly; Max-Age=0"
                ok(JSONObject().put("ok", true))
            }
            method == "GET" && path == "/api/library/catalog" -> ok(JSONObject().put("tracks", JSONArray(tracks.values.map { track ->
                fun count(name: String) = track.cards.count { track.field(it, name).isNotBlank() }
                JSONObject().put("id", track.id).put("title", track.title).put("cardCount", track.cards.size).put("subtitle", track.subtitle)
                    .put("status", track.status).put("sourceLanguage", track.sourceLanguage).put("language", track.language)
                    .put("level", track.level).put("description", track.description).put("definitionLanguage", track.language)
                    .put("contentCoverage", JSONObject().put("total", track.cards.size).put("definition", count("Back"))
                        .put("pronunciation", count("Phonetic")).put("example", count("Example")).put("audio", track.cards.size))
                    .put("coverage", JSONObject().put("expectedWords", track.cards.size))
            })))
            method == "GET" && path.startsWith("/api/library/track/") -> {
                val track = tracks[path.removePrefix("/api/library/track/")] ?: throw StubError(404, "TRACK_NOT_FOUND", "词书不存在")
                ok(track.page(call.param("page").toInt(), call.query["limit"]?.toInt() ?: 20, now))
            }
            // With no readable APK file, the reply holds only the seeded release fields. With one,
            // StubUpdateHost adds its size, its SHA-256 and a fixed downloadUrl. That URL does not
            // point at this server's /download/android.apk route, so a client that follows it does
            // not reach the bytes served below.
            method == "GET" && path == "/api/mobile/version" -> ok(updates.describe(release))
            method == "GET" && path == "/download/android.apk" ->
                Reply(updates.bytes ?: throw StubError(404, "NOT_FOUND", "没有安装包"), "application/vnd.android.package-archive")
            method == "POST" && path == "/api/speech/audio" -> speechAudio(call, body)
            method == "GET" && path == "/api/legal" -> ok(legal)
            path == "/api/account/requests" || path.startsWith("/api/account/requests/") -> rights(call, method, body, owner(call))
            method == "GET" && path.startsWith("/media/") -> {
                val account = owner(call)
                val item = account.decks.values.flatMap { it.media.values }.firstOrNull { it.hash == path.removePrefix("/media/") }
                    ?: throw StubError(404, "MEDIA_NOT_FOUND", "媒体不存在")
                Reply(item.bytes, item.mime)
            }
            path.startsWith("/api/mobile/") -> mobile(call, method, path.removePrefix("/api/mobile/"), body, owner(call), now)
            else -> throw StubError(404, "NOT_FOUND", "接口不存在")
        }
    }

    private fun speechAudio(call: Call, body: JSONObject): Reply {
        val workspace = call.header("X-Lorretec-Workspace").orEmpty()
        val deckId = body.getString("deckId")
        val deck = if (workspace.startsWith("guest_")) {
            val guest = call.cookie("shiyi_guest")
            if (guest == null || guest !in guests || workspace != "guest_$guest") throw StubError(401, "GUEST_REQUIRED", "游客身份已失效，请刷新")
            tracks[deckId.removePrefix("lib_")]?.takeIf { deckId.startsWith("lib_") } ?: throw StubError(404, "DECK_NOT_FOUND", "词书不存在")
        } else {
            owner(call).deck(deckId).takeIf { it.trackId.isNotEmpty() } ?: throw StubError(400, "SPEECH_UNAVAILABLE", "这张卡片请使用设备朗读")
        }
        val card = deck.card(body.getString("cardId"))
        val text = if (body.getString("kind") == "example") plain(deck.field(card, "Example")) else deck.front(card)
        if (text.isEmpty()) throw StubError(400, "SPEECH_UNAVAILABLE", "这张卡片没有可朗读的内容")
        // No speech is produced: speech() returns silent MPEG frames, so a client gets valid
        // audio/mpeg but hears nothing, unlike a text-to-speech service. The length still follows
        // the text at three frames per character, kept between 10 and 300 frames. A 4-letter front
        // gives 12 frames, a 2-letter one is raised to 10, and a 150-character example is cut to
        // 300.
        return Reply(speech(text), "audio/mpeg")
    }

    private fun rights(call: Call, method: String, body: JSONObject, account: Account): Reply {
        if (method == "GET") return ok(JSONObject().put("requests", JSONArray(account.tickets.values.toList().takeLast(50))))
        if (call.path == "/api/account/requests") {
            val requestId = UUID.fromString(body.getString("requestId")).toString()
            account.tickets[requestId]?.let { return ok(it) }
            val kind = body.getString("kind")
            val phrase = mapOf("feedback" to "", "erase_personal_data" to "申请删除个人数据", "close_account" to "申请注销账号")[kind]
                ?: throw StubError(400, "BAD_KIND", "请求类型不正确")
            if (body.optString("confirm") != phrase) throw StubError(400, "CONFIRM_REQUIRED", "请输入完整确认短语")
            if (kind == "feedback" && body.optString("message").trim().length < 5) throw StubError(400, "MESSAGE_REQUIRED", "反馈内容至少5个字")
            val ticket = JSONObject().put("requestId", requestId).put("kind", kind)
                .put("status", if (kind == "feedback") "received" else "pending_review")
                .put("notice", if (kind == "feedback") "已收到反馈" else "已提交，等待审核")
            account.tickets[requestId] = ticket
            return ok(ticket)
        }
        val id = Regex("^/api/account/requests/([a-fA-F0-9-]{36})/withdraw$").find(call.path)?.groupValues?.get(1)
        val ticket = id?.let { account.tickets[it] } ?: throw StubError(404, "REQUEST_NOT_FOUND", "请求不存在")
        if (ticket.getString("status") != "pending_review") throw StubError(409, "NOT_WITHDRAWABLE", "这项请求已无法撤回")
        return ok(ticket.put("status", "withdrawn").put("notice", "已撤回"))
    }

    private fun deckFor(account: Account, deckId: String, deckName: String): Deck = account.decks[deckId]?.takeIf { !it.archived }
        ?: Deck(deckId.takeUnless { it.isBlank() || it == "new" } ?: ("deck-" + randomHex(8)), deckName.ifBlank { "我的卡片" }, "自建卡片", "", "zh-CN", "en-US", "",
            Model(mutableListOf("Front", "Back", "Example", "Picture"),
                mutableListOf(Template("Card 1", "{{Front}}", "{{FrontSide}}<hr id=answer>{{Back}}<div>{{Picture}}</div><div>{{Example}}</div>")),
                ".card{font-family:sans-serif;text-align:center}")).also { account.decks[it.id] = it }

    private fun mobile(call: Call, method: String, route: String, body: JSONObject, a: Account, now: Long): Reply {
        fun deck() = a.deck(if (method == "GET") call.param("deckId") else body.getString("deckId"))
        fun studyReply(deck: Deck) = ok(JSONObject().put("study", a.study(deck, now)))
        return when ("$method $route") {
            "GET decks" -> ok(a.overview())
            "POST library-add" -> {
                val track = tracks[body.getString("trackId")] ?: throw StubError(404, "TRACK_NOT_FOUND", "词书不存在")
                if (a.decks.values.none { it.trackId == track.id && !it.archived }) {
                    a.write(body.getInt("revision"))
                    val id = "deck-${track.id}".let { if (it in a.decks) it + "-" + randomHex(4) else it }
                    a.decks[id] = copyTrack(track, id)
                }
                ok(a.overview())
            }
            "PUT profile" -> {
                val name = body.getString("name").trim()
                if (name.length !in 1..40 || body.optString("bio").length > 200) throw StubError(400, "PROFILE_INVALID", "昵称需为1–40字，简介不超过200字")
                a.write(null)
                a.profile = JSONObject().put("name", name).put("avatar", body.getString("avatar"))
                    .put("image", body.optString("image")).put("bio", body.optString("bio"))
                ok(JSONObject().put("workspaceId", a.id).put("profile", a.profile))
            }
            "POST goal" -> {
                val goal = body.getInt("goal")
                if (goal !in 1..100) throw StubError(400, "GOAL_INVALID", "每日目标需为1–100")
                a.write(body.getInt("revision"))
                a.goal = goal
                ok(JSONObject().put("workspaceId", a.id).put("goal", goal))
            }
            "GET statistics" -> ok(a.statistics(now))
            "GET cards" -> ok(deck().page(call.param("page").toInt(), call.query["limit"]?.toInt() ?: 20, now).put("workspaceId", a.id))
            "GET study" -> ok(a.study(deck(), now))
            "POST study-plan" -> {
                val deck = deck()
                val units = body.getJSONArray("unitIds").strings().toSet()
                val ringSize = body.getInt("ringSize")
                val mode = body.optString("groupMode", deck.groupMode)
                val size = body.optInt("groupSize", deck.groupSize)
                if (!deck.units().map { it.first }.containsAll(units) || ringSize !in 1..100 || mode !in setOf("sequential", "random") || size !in 1..500)
                    throw StubError(400, "PLAN_INVALID", "学习计划设置不正确")
                a.write(body.getInt("revision"))
                deck.selected = units; deck.ringSize = ringSize; deck.groupMode = mode; deck.groupSize = size
                studyReply(deck)
            }
            "POST review" -> {
                val requestId = body.getString("requestId")
                if (!requestId.matches(Regex("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}"))) throw StubError(400, "BAD_REQUEST", "评分编号不正确")
                val deck = deck()
                val review = a.reviews.firstOrNull { it.requestId == requestId && !it.undone } ?: run {
                    if (requestId in a.cancelledReviews) throw StubError(409, "REVIEW_CANCELLED", "这次评分已取消")
                    val card = deck.card(body.getString("cardId"))
                    if (card.token != body.getString("scheduleToken")) throw StubError(409, "CARD_CHANGED", "这张卡片已更新，请读取最新卡片")
                    a.write(body.getInt("revision"))
                    Review(requestId, deck.id, card.id, body.getString("rating"), now, card.state()).also {
                        card.rate(it.rating, now)
                        a.reviews += it
                        deck.lastStudiedAt = now
                    }
                }
                if (review.deckId != deck.id || review.cardId != body.getString("cardId") || review.rating != body.getString("rating"))
                    throw StubError(409, "REQUEST_REUSED", "评分编号已用于另一张卡片")
                val reply = JSONObject().put("found", true).put("workspaceId", a.id).put("requestId", requestId)
                    .put("deckId", review.deckId).put("cardId", review.cardId).put("rating", review.rating)
                if (body.optBoolean("includeStudy")) reply.put("study", a.study(deck, now))
                ok(reply)
            }
            "POST review-cancel" -> {
                val requestId = body.getString("requestId")
                val review = a.reviews.firstOrNull { it.requestId == requestId && !it.undone }
                val reply = JSONObject().put("workspaceId", a.id).put("requestId", requestId).put("found", review != null)
                if (review == null) {
                    a.cancelledReviews += requestId
                    reply.put("cancelled", true)
                } else reply.put("deckId", review.deckId).put("cardId", review.cardId).put("rating", review.rating)
                ok(reply)
            }
            "POST review-undo" -> {
                val deck = deck()
                val last = a.reviews.lastOrNull { it.deckId == deck.id && !it.undone }
                val requestId = body.optString("requestId")
                if (last == null || (requestId.isNotBlank() && last.requestId != requestId)) throw StubError(409, "UNDO_UNAVAILABLE", "没有可撤销的评分")
                a.write(body.getInt("revision"))
                deck.card(last.cardId).restore(last.before)
                last.undone = true
                studyReply(deck)
            }
            "POST card-schedule" -> {
                val deck = deck()
                val card = deck.card(body.getString("cardId"))
                a.write(body.getInt("revision"))
                if (body.getString("mode") == "suspend") card.suspended = true else card.order = deck.cards.maxOf { it.order } + 1
                studyReply(deck)
            }
            "GET challenge" -> ok(a.challenge(deck(), call.param("mode")))
            "POST challenge" -> ok(a.answer(body))
            "POST card-render" -> {
                val deck = deck()
                val card = deck.card(body.getString("cardId"))
                val token = body.optString("scheduleToken")
                if (token.isNotEmpty() && token != card.token) throw StubError(409, "CARD_CHANGED", "这张卡片已更新，请读取最新卡片")
                ok(a.render(deck, card, body.getBoolean("answer"), body.optString("typed")))
            }
            "GET media" -> {
                val deck = deck()
                val card = deck.card(call.param("cardId"))
                val reply = JSONObject().put("workspaceId", a.id).put("deckId", deck.id).put("cardId", card.id)
                val hash = call.query["hash"] ?: return ok(reply.put("items", JSONArray(deck.mediaItems(card))))
                val item = deck.mediaOf(card).firstOrNull { it.hash == hash } ?: throw StubError(404, "MEDIA_NOT_FOUND", "媒体不存在")
                ok(reply.put("hash", hash).put("size", item.bytes.size).put("mime", item.mime).put("url", "/media/$hash"))
            }
            "GET anki/note" -> {
                val deck = deck()
                val card = deck.card(call.param("cardId"))
                ok(JSONObject().put("workspaceId", a.id).put("revision", a.revision).put("values", JSONArray(card.values)).put("tags", card.tags)
                    .put("model", JSONObject().put("css", deck.model.css).put("type", if (deck.model.cloze) 1 else 0)
                        .put("flds", JSONArray(deck.model.fields.mapIndexed { ord, name -> JSONObject().put("name", name).put("ord", ord) }))
                        .put("tmpls", JSONArray(deck.model.templates.mapIndexed { ord, t ->
                            JSONObject().put("name", t.name).put("ord", ord).put("qfmt", t.qfmt).put("afmt", t.afmt)
                        }))))
            }
            "POST anki/schema/preview", "POST anki/schema/save" -> ok(schema(a, deck(), body, route.endsWith("save")))
            "POST filtered" -> {
                val deck = deck()
                val items = a.search(deck, body.getString("query"), now)
                ok(JSONObject().put("workspaceId", a.id).put("deckId", deck.id)
                    .put("items", JSONArray(items.take(200).map { deck.word(it, now) })).put("total", items.size))
            }
            "POST custom-card" -> {
                val front = body.getString("front").trim()
                if (front.isEmpty()) throw StubError(400, "FRONT_REQUIRED", "请填写正面")
                a.write(body.getInt("revision"))
                val deck = deckFor(a, body.getString("deckId"), body.getString("deckName"))
                val card = body.optString("cardId").takeIf { it.isNotBlank() }?.let(deck::card)
                    ?: Card("card-" + randomHex(8), "默认", MutableList(deck.model.fields.size) { "" }, "", body.getString("lang"), deck.cards.size.toLong()).also { deck.cards += it }
                card.values[0] = front
                if (card.values.size > 1) card.values[1] = body.getString("back")
                deck.model.fields.indexOf("Example").takeIf { it >= 0 }?.let { card.values[it] = body.getString("example") }
                card.lang = body.getString("lang"); card.token = randomHex(64)
                body.optString("imageData").takeIf { it.isNotBlank() }?.let { data ->
                    val match = Regex("data:(image/(png|jpeg|webp|gif));base64,(.+)").matchEntire(data) ?: throw StubError(400, "IMAGE_INVALID", "图片格式不支持")
                    val bytes = Base64.getDecoder().decode(match.groupValues[3])
                    if (bytes.size > 2 * 1024 * 1024) throw StubError(400, "IMAGE_TOO_LARGE", "图片不能超过2MB")
                    val media = Media("img-${sha256(bytes).take(16)}.${match.groupValues[2]}", match.groupValues[1], bytes)
                    deck.media[media.name] = media
                    val slot = deck.model.fields.indexOf("Picture").takeIf { it >= 0 } ?: 1
                    card.values[slot] = "<img src=\"${media.name}\">"
                }
                ok(JSONObject().put("overview", a.overview()))
            }
            "POST custom-cards/batch" -> {
                val items = body.getJSONArray("items").objects()
                if (items.size > 500) throw StubError(400, "BATCH_TOO_LARGE", "一次最多添加500条")
                a.write(body.getInt("revision"))
                val deck = deckFor(a, body.getString("deckId"), body.getString("deckName"))
                var added = 0
                items.filter { it.optString("front").isNotBlank() }.forEach { item ->
                    if (deck.cards.any { deck.front(it).equals(item.getString("front").trim(), ignoreCase = true) }) return@forEach
                    val values = MutableList(deck.model.fields.size) { "" }
                    values[0] = item.getString("front").trim()
                    if (values.size > 1) values[1] = item.optString("back")
                    deck.model.fields.indexOf("Example").takeIf { it >= 0 }?.let { values[it] = item.optString("example") }
                    deck.cards += Card("card-" + randomHex(8), "默认", values, "", body.getString("lang"), deck.cards.size.toLong())
                    added++
                }
                ok(JSONObject().put("workspaceId", a.id).put("addedCount", added))
            }
            "POST scheduler-postpone" -> {
                val deck = deck()
                val days = body.getInt("days")
                if (days !in 1..365) throw StubError(400, "DAYS_INVALID", "推迟天数需为1–365")
                a.write(body.getInt("revision"))
                val cards = deck.cards.filter { it.reps > 0 && it.due <= now && !it.suspended }
                cards.forEach { it.due = maxOf(it.due, now) + days * DAY }
                ok(JSONObject().put("workspaceId", a.id).put("postponedCount", cards.size))
            }
            "POST deck-archive" -> {
                val deck = deck()
                a.write(body.getInt("revision"))
                deck.archived = true
                ok(JSONObject().put("overview", a.overview()))
            }
            "GET dictionary/lookup" -> ok(lookup(call.param("q").trim(), call.query["lang"].orEmpty()))
            "POST import/preview" -> {
                val name = URLDecoder.decode(call.header("X-Filename").orEmpty(), "UTF-8").ifBlank { "牌组.apkg" }
                val pkg = readApkg(call.raw, name)
                val token = randomHex(32)
                imports[token] = Triple(a.id, pkg, now)
                ok(JSONObject().put("workspaceId", a.id).put("token", token).put("name", pkg.name).put("cardCount", pkg.cards)
                    .put("deckCount", pkg.decks.size).put("mediaCount", pkg.media).put("warnings", JSONArray(pkg.warnings)))
            }
            "POST import/commit" -> {
                val (accountId, pkg) = imports[body.getString("token")]?.takeIf { it.first == a.id && now - it.third < 30 * 60_000 }
                    ?: throw StubError(410, "IMPORT_PREVIEW_EXPIRED", "导入预览已过期，请重新选择文件")
                a.write(body.getInt("revision"))
                imports.remove(body.getString("token"))
                var migrated = 0
                pkg.decks.forEach { deck ->
                    if (body.getString("progressMode") == "continue") deck.cards.forEach { card ->
                        pkg.progress[card.id]?.let { card.restore(it); migrated++ }
                    }
                    a.decks[deck.id] = deck
                }
                ok(JSONObject().put("workspaceId", accountId).put("added", pkg.cards).put("skipped", 0).put("migrated", migrated))
            }
            "GET export/apkg" -> {
                val decks = call.query["deckId"]?.let { listOf(a.deck(it)) } ?: a.decks.values.filter { !it.archived }
                Reply(writeApkg(decks), "application/octet-stream")
            }
            "POST offline/snapshot" -> snapshot(a, body, now)
            "POST offline/sync" -> sync(a, body)
            else -> throw StubError(404, "NOT_FOUND", "接口不存在")
        }
    }

    /** Fields and templates name the ordinal they come "from" (null: new); fields no longer named lose their content. */
    private fun schema(a: Account, deck: Deck, body: JSONObject, save: Boolean): JSONObject {
        body.optString("requestId").takeIf { save }?.let { a.results["schema:$it"] }?.let { return it }
        val card = deck.card(body.getString("cardId"))
        val fields = body.getJSONArray("fields").objects()
        val names = fields.map { it.getString("name").trim() }
        val from = fields.map { if (it.isNull("from")) null else it.getInt("from") }
        val old = deck.model.fields
        if (names.any { it.isEmpty() } || names.toSet().size != names.size || from.filterNotNull().any { it !in old.indices })
            throw StubError(400, "FIELDS_INVALID", "字段名不能为空或重复")
        val templates = body.getJSONArray("templates").objects().map { Template(it.getString("name"), it.getString("qfmt"), it.getString("afmt")) }
        if (templates.isEmpty()) throw StubError(400, "TEMPLATES_INVALID", "至少需要一个模板")
        if (body.getInt("revision") != a.revision) throw StubError(409, "REVISION_CHANGED", "学习记录已在别处更新，请刷新后重试")
        val removed = old.indices.filter { it !in from }.map { old[it] }
        val added = from.count { it == null }
        val moved = from != old.indices.toList()
        val warnings = removed.map { "删除字段「$it」会清除 ${deck.cards.size} 张卡片中的内容" } +
            templates.filter { t -> names.none { "{{$it}}" in t.qfmt || ":$it}}" in t.qfmt } }.map { "模板「${it.name}」的正面没有引用任何字段" }
        val result = JSONObject().put("workspaceId", a.id).put("affectedCards", if (moved || names != old) deck.cards.size else 1)
            .put("added", added).put("removed", removed.size).put("warnings", JSONArray(warnings)).put("removedFields", removed.size)
        if (!save) return result
        if (removed.isNotEmpty() && !body.optBoolean("confirmDelete")) throw StubError(409, "CONFIRM_DELETE", "请确认删除字段")
        a.write(null)
        if (moved) deck.cards.forEach { c ->
            c.values = from.map { f -> if (f == null) "" else c.values.getOrElse(f) { "" } }.toMutableList()
            c.token = randomHex(64)
        }
        card.values = body.getJSONArray("values").strings().take(names.size).toMutableList().also { while (it.size < names.size) it += "" }
        card.tags = body.optString("tags"); card.token = randomHex(64)
        deck.model.fields = names.toMutableList(); deck.model.templates = templates.toMutableList(); deck.model.css = body.optString("css")
        a.results["schema:${body.optString("requestId")}"] = result
        return result
    }

    private fun lookup(query: String, lang: String): JSONObject {
        if (query.isEmpty()) throw StubError(400, "QUERY_REQUIRED", "请输入要查询的词")
        fun same(a: String, b: String) = a.substringBefore('-').equals(b.substringBefore('-'), ignoreCase = true)
        val words = tracks.values.flatMap { track -> track.cards.map { track to it } }
        val matches = words.filter { (track, card) -> normalized(track.front(card)) == normalized(query) || normalized(track.back(card)) == normalized(query) }
        val primary = matches.firstOrNull { lang.isBlank() || same(it.second.lang, lang) } ?: matches.firstOrNull()
            ?: return JSONObject().put("found", false)
        val (track, card) = primary
        val parallel = words.filter { (other, word) -> !same(word.lang, card.lang) && normalized(other.back(word)) == normalized(track.back(card)) }
        return JSONObject().put("found", true).put("front", track.front(card)).put("back", track.back(card))
            .put("example", plain(track.field(card, "Example"))).put("lang", card.lang).put("sourceTitle", track.title)
            .put("crossLangMatch", lang.isNotBlank() && !same(card.lang, lang))
            .put("alternatives", JSONArray(parallel.map { JSONObject().put("lang", it.second.lang).put("back", it.first.front(it.second)) }))
    }

    /** The decks asked for, their cards' words and scheduling, and each card's media (audio only when asked). */
    private fun snapshot(a: Account, body: JSONObject, now: Long): Reply {
        val decks = body.getJSONArray("deckIds").strings().distinct().map(a::deck)
        val audio = body.optBoolean("audio")
        val snapshotId = randomHex(16)
        a.snapshots += snapshotId
        val media = JSONObject()
        decks.forEach { deck ->
            deck.cards.forEach { card ->
                val items = deck.mediaItems(card).onEach { it.put("available", audio || !it.getString("mime").startsWith("audio/")) }
                if (items.isNotEmpty()) media.put(card.id, JSONArray(items))
            }
        }
        val state = JSONObject().put("revision", a.revision).put("goal", a.goal).put("decks", JSONArray(decks.map { deck ->
            JSONObject().put("id", deck.id).put("title", deck.title).put("trackId", deck.trackId)
                .put("units", a.study(deck, now).getJSONArray("units")).put("selectedUnitIds", JSONArray(deck.selected.toList()))
                .put("ringSize", deck.ringSize).put("groupMode", deck.groupMode).put("groupSize", deck.groupSize)
                .put("cards", JSONArray(deck.cards.map { card ->
                    deck.word(card, now).put("unit", card.unit).put("reps", card.reps).put("lapses", card.lapses)
                        .put("interval", card.interval).put("due", card.due).put("suspended", card.suspended)
                        .put("html", JSONObject().put("question", a.render(deck, card, false, "").getString("html"))
                            .put("answer", a.render(deck, card, true, "").getString("html")))
                }))
        }))
        return ok(JSONObject().put("workspaceId", a.id).put("engineHash", engineHash).put("snapshotId", snapshotId)
            .put("deckIds", JSONArray(decks.map { it.id })).put("account", JSONObject().put("email", a.email))
            .put("state", state).put("media", media).put("overview", a.overview()))
    }

    /** Offline events: ratings, study plans and challenge answers, each applied once by its id. */
    private fun sync(a: Account, body: JSONObject): Reply {
        val requestId = body.getString("requestId")
        val events = body.getJSONArray("events").objects()
        val reply = JSONObject().put("workspaceId", a.id).put("requestId", requestId)
        a.syncedBatches[requestId]?.let { return ok(reply.put("count", it)) }
        if (body.getString("snapshotId") !in a.snapshots) throw StubError(409, "OFFLINE_SNAPSHOT_UNKNOWN", "离线资料已失效，请导出记录后重新下载")
        events.filter { it.getString("id") !in a.syncedEvents }.forEach { event ->
            val deck = a.deck(event.getString("deckId"))
            val at = event.optLong("at", System.currentTimeMillis())
            when {
                event.has("rating") -> {
                    val card = deck.card(event.getString("cardId"))
                    a.reviews += Review(event.getString("id"), deck.id, card.id, event.getString("rating"), at, card.state())
                    card.rate(event.getString("rating"), at)
                    deck.lastStudiedAt = maxOf(deck.lastStudiedAt, at)
                }
                event.has("unitIds") -> {
                    deck.selected = event.getJSONArray("unitIds").strings().toSet()
                    deck.ringSize = event.optInt("ringSize", deck.ringSize)
                    deck.groupMode = event.optString("groupMode", deck.groupMode)
                    deck.groupSize = event.optInt("groupSize", deck.groupSize)
                }
                event.has("answer") -> {
                    val card = deck.card(event.getString("cardId"))
                    val correct = normalized(event.getString("answer")) == normalized(deck.front(card))
                    card.wrong = !correct
                    if (correct) card.doneModes += event.getString("mode")
                }
            }
            a.syncedEvents += event.getString("id")
        }
        if (events.isNotEmpty()) a.write(null)
        a.syncedBatches[requestId] = events.size
        return ok(reply.put("count", events.size))
    }
}

/** Runs the stand-in until stopped: `[port] [--apk file]`; port 0 or none takes a free one. */
fun main(args: Array<String>) {
    val apk = args.indexOf("--apk").takeIf { it >= 0 }?.let { File(args[it + 1]) }
    val port = args.firstOrNull()?.toIntOrNull() ?: 0
    val server = StubServer(apk = apk).start(port)
    println("Stand-in server on ${server.base} (sign in as demo@example.com / study2024)")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
