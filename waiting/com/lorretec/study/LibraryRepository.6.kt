package com.lorretec.study

import android.content.Context
import android.util.AtomicFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LibraryRepository(
    context: Context,
    private val api: ApiClient = ApiClient(),
    private val offline: NativeOffline = NativeOffline(context)
) {
    suspend fun setPassword(password: String, confirmation: String): Account {
        AuthPolicy.passwordError(password, confirmation)?.let { throw IllegalArgumentException(it) }
        api.request(server, "/api/cloud/password", "POST", JSONObject().put("password", password).put("confirmation", confirmation))
        // The password change is confirmed by re-reading the account; a null result is reported as
        // 401.
        return account() ?: throw ApiFailure(401, "密码结果尚未确认，请重新登录核对")
    }

    suspend fun checkOnlineSession(owner: String) {
        val value = api.request(server, "/api/cloud/status")
        val observed = parseAccount(value)
        // A null account also fails here, since it never equals `owner`.
        if (observed?.id != owner) throw ApiFailure(401, "登录已失效，请重新登录。")
    }

    suspend fun clearClosedAccountSession() {
        offline.deactivate(server)
        api.clearSession(server)
    }

    suspend fun logout() {
        // Captured once so deactivation, logout and session clearing all target the same server
        // even if `server` changes meanwhile.
        val origin = server
        offline.deactivate(origin)
        try {
            api.request(origin, "/api/cloud/logout", "POST", JSONObject())
        } finally {
            // Runs even if the logout request fails or the coroutine is cancelled, so the local
            // session is always cleared.
            withContext(NonCancellable) { api.clearSession(origin) }
        }
    }

    suspend fun overview(owner: String): DeckOverview {
        if (offlineActive) return overview(offline.command(server, owner, JSONObject().put("action", "overview")), owner)
        val origin = server
        val value = try {
            api.request(origin, "/api/mobile/decks", owner = owner)
        } catch (error: ApiFailure) {
            if (error.status == 404) throw ApiFailure(404, "登录成功，但服务器尚未更新安卓牌组接口。账号数据没有丢失。")
            throw error
        }
        // The cache is written only after parsing succeeds, keyed by the origin captured before
        // the request.
        return overview(value, owner).also { withContext(Dispatchers.IO) { cacheOverview(value, origin) } }
    }

    suspend fun cachedOverview(owner: String): DeckOverview? {
        val origin = server
        return withContext(Dispatchers.IO) {
            // Any read or parse failure yields null instead of throwing.
            synchronized(homeCache) { runCatching {
                homeCache.openRead().use { input ->
                    // Oversized caches and caches for another server or workspace are ignored.
                    if (input.channel.size() > catalogueCacheLimit) return@withContext null
                    val saved = JSONObject(input.bufferedReader().readText())
                    val overviewJson = saved.getJSONObject("overview")
                    if (saved.optString("origin") != origin || overviewJson.optString("workspaceId") != owner) return@withContext null
                    overview(overviewJson, owner)
                }
            }.getOrNull() }
        }
    }

}
