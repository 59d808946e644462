package com.lorretec.study

import java.net.HttpCookie

/**
 * The signed-in session's cookie ("name=value") and the time it expires, in epoch milliseconds.
 */
data class SessionCookie(val pair: String, val expires: Long) {
    companion object {
        private const val NAME = "shiyi_session"

        /** The Cookie header value while the session is unexpired; null otherwise. */
        fun header(cookie: SessionCookie?, now: Long): String? = cookie?.takeIf { it.expires > now }?.pair

        /**
         * The last session cookie among the Set-Cookie headers. A cookie without Max-Age or Expires
         * lasts until the server refuses it; Max-Age=0 gives an expired cookie, which ends the
         * session.
         */
        fun parse(headers: List<String>, now: Long): SessionCookie? = headers
            .flatMap { runCatching { HttpCookie.parse(it) }.getOrDefault(emptyList()) }
            .lastOrNull { it.name == NAME }
            ?.let { SessionCookie("${it.name}=${it.value}", if (it.maxAge < 0) Long.MAX_VALUE else now + it.maxAge * 1000) }
    }
}
