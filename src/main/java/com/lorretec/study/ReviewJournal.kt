/*
 * Keeps at most one unconfirmed rating per server and owner pair in private SharedPreferences,
 * stored as JSON. save validates the record and refuses to overwrite a different pending rating.
 * read parses the record and checks it again, throwing if anything is wrong. clear removes the
 * record only while its requestId still matches. All three methods are synchronized on the journal
 * instance, and writes use commit, so a failed write becomes an exception instead of being lost.
 */
package com.lorretec.study

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONObject

/** 按服务器与用户各保存一条待确认评分；写入用 commit 同步完成。 */
class ReviewJournal(context: Context) {
    private val prefs = context.getSharedPreferences("pending-review-v1", Context.MODE_PRIVATE)

    /**
     * The pair is joined with "|" and hashed, giving a 64-character lowercase hex key.
     */
    private fun key(server: String, owner: String): String =
        MessageDigest.getInstance("SHA-256").digest("$server|$owner".toByteArray())
            .joinToString("") { "%02x".format(it) }

    @Synchronized fun read(server: String, owner: String): PendingReview? {
        val raw = prefs.getString(key(server, owner), null) ?: return null
        return try {
            val value = JSONObject(raw)
            PendingReview(
                value.getString("server"), value.getString("owner"), value.getString("deckId"),
                value.getString("cardId"), value.getString("rating"), value.getString("requestId"),
                value.getInt("revision"), value.getString("scheduleToken"),
            ).also { ReviewPolicy.validate(it); check(ReviewPolicy.sameContext(it, server, owner)) }
        } catch (e: Exception) {
            // Parse, validation and context failures all become this one exception, so a damaged
            // record blocks further rating instead of being dropped.
            throw IllegalStateException("待确认评分无法读取，请保留应用数据后核对；暂不继续评分。")
        }
    }

    @Synchronized fun save(p: PendingReview) {
        ReviewPolicy.validate(p)
        // Saving calls read, so an unreadable stored record makes save throw as well.
        read(p.server, p.owner)?.let {
            // 旧记录只允许 revision 不同；其他字段不同则拒绝。
            if (it.copy(revision = p.revision) != p)
                error("请先处理上一条待确认评分")
        }
        val value = JSONObject().put("server", p.server).put("owner", p.owner)
            .put("deckId", p.deckId).put("cardId", p.cardId).put("rating", p.rating)
            .put("requestId", p.requestId).put("revision", p.revision)
            .put("scheduleToken", p.scheduleToken)
        // 必须写入成功，否则报错。
        check(prefs.edit().putString(key(p.server, p.owner), value.toString()).commit()) {
            "手机暂时无法保存评分，请稍后重试；尚未发送到服务器。"
        }
    }

    @Synchronized fun clear(p: PendingReview) {
        // When no record exists, read returns null, which never equals the requestId, so this
        // check fails.
        check(read(p.server, p.owner)?.requestId == p.requestId) { "待确认评分已改变，请重新核对" }
        // 删除失败时记录仍保留。
        check(prefs.edit().remove(key(p.server, p.owner)).commit()) {
            "服务器结果已确认，但手机尚未完成清理，请重试核对。"
        }
    }
}
