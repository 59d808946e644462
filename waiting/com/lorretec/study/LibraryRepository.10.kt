package com.lorretec.study

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LibraryRepository(private val api: ApiClient, private val journal: ReviewJournal) {
    data class LoginResult(val account: Account? = null, val notice: String? = null)

    suspend fun archiveDeck(owner: String, revision: Int, deckId: String) = overview(
        api.request(server, "/api/mobile/deck-archive", "POST", JSONObject().put("revision", revision).put("deckId", deckId), owner).getJSONObject("overview"),
        owner
    )
    suspend fun pending(owner: String) = withContext(Dispatchers.IO) { journal.read(server, owner) }
    private fun receipt(json: JSONObject) = ReviewReceipt(
        json.optBoolean("found"),
        json.getString("workspaceId"),
        json.getString("requestId"),
        json.optString("deckId"),
        json.optString("cardId"),
        json.optString("rating")
    )
    suspend fun submit(p: PendingReview, includeStudy: Boolean = true, onJournaled: () -> Unit = {}): ReviewResult {
        check(p.server == server) { "服务器已切换，请回到原服务器处理这次评分" }
        // Written before the request and shielded from cancellation, so an interrupted submit
        // still leaves a record that reconcile can settle later.
        withContext(NonCancellable + Dispatchers.IO) { journal.save(p) }
        // Runs only after the journal write has finished.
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
        // A mismatched receipt throws here, before the journal is cleared, so the pending record
        // survives.
        check(ReviewPolicy.acknowledges(p, body)) { "评分回执不匹配，暂不翻到下一张，请重新核对" }
        // The review is already accepted at this point, so a study payload that fails to parse
        // yields null instead of failing the submit.
        val study = response.optJSONObject("study")?.let { runCatching { study(it, p.deckId, p.owner) }.getOrNull() }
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
        check(body.owner == p.owner && body.requestId == p.requestId) { "账号或回执编号不匹配" }
        // The record is cleared only when the server either shows the original rating applied or
        // confirms the cancel; otherwise it throws and the record is kept.
        if (body.found) {
            check(ReviewPolicy.acknowledges(p, body)) { "回执与原评分不一致，请保留记录后核对" }
        } else check(response.optBoolean("cancelled")) { "服务器尚未确认取消，请保留待确认记录" }
        withContext(Dispatchers.IO) { journal.clear(p) }
        return body.found
    }

    suspend fun rightsRequest(
        base: String,
        owner: String,
        route: String,
        method: String,
        body: JSONObject
    ): JSONObject {
        check(base == server) { "服务器已切换" }
        // Only these routes are allowed; a withdraw path needs exactly 36 hex digits or hyphens.
        require(
            route == "/api/legal" ||
            route == "/api/account/requests" ||
            Regex("^/api/account/requests/[a-fA-F0-9-]{36}/withdraw$").matches(route)
        )
        return api.request(base, route, method, body, owner)
    }
}
