package com.lorretec.study

import android.content.Context
import org.json.JSONObject

/** The session cookie of each server, kept in the app's private preferences. */
class SessionVault(context: Context) {
    private val prefs = context.getSharedPreferences("session-vault-v1", Context.MODE_PRIVATE)

    /** An expired or unreadable session reads as none. */
    fun read(base: String): SessionCookie? = prefs.getString(base, null)?.let { raw ->
        runCatching { JSONObject(raw).let { SessionCookie(it.getString("pair"), it.getLong("expires")) } }.getOrNull()
    }?.takeIf { it.expires > System.currentTimeMillis() }

    fun write(base: String, cookie: SessionCookie) {
        prefs.edit().putString(base, JSONObject().put("pair", cookie.pair).put("expires", cookie.expires).toString()).commit()
    }

    fun clear(base: String) {
        prefs.edit().remove(base).commit()
    }
}
