package com.lorretec.study

import android.content.Context
import org.json.JSONObject

/** 按服务器与用户各保存一条待确认挑战作答；写入用 commit 同步完成。 */
class ChallengeJournal(context: Context) {
    private val prefs = context.getSharedPreferences("pending-challenge-v1", Context.MODE_PRIVATE)

    private fun key(server: String, owner: String): String = MediaPolicy.digest("$server|$owner".toByteArray())

    /** An unreadable entry, or one saved for another server or owner, reads as none. */
    @Synchronized fun read(server: String, owner: String): PendingChallenge? {
        val raw = prefs.getString(key(server, owner), null) ?: return null
        return runCatching {
            val value = JSONObject(raw)
            PendingChallenge(
                value.getString("server"), value.getString("owner"), value.getString("deckId"),
                value.getString("cardId"), value.getString("mode"), value.getString("token"),
                value.getString("answer"), value.getString("requestId"),
            )
        }.getOrNull()?.takeIf { it.server == server && it.owner == owner }
    }

    @Synchronized fun save(p: PendingChallenge) {
        val value = JSONObject().put("server", p.server).put("owner", p.owner)
            .put("deckId", p.deckId).put("cardId", p.cardId).put("mode", p.mode)
            .put("token", p.token).put("answer", p.answer).put("requestId", p.requestId)
        check(prefs.edit().putString(key(p.server, p.owner), value.toString()).commit()) {
            "手机暂时无法保存挑战作答，请稍后重试；尚未发送到服务器。"
        }
    }

    /** A late clear for an older requestId leaves a newer entry in place. */
    @Synchronized fun clear(p: PendingChallenge) {
        if (read(p.server, p.owner)?.requestId == p.requestId) prefs.edit().remove(key(p.server, p.owner)).commit()
    }
}
