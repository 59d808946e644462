package com.lorretec.study

import java.net.URI

/** The server setting: https origins, or plain http on this device's loopback address. */
object ServerAddress {
    const val DEFAULT = "https://library.example"
    private val loopback = setOf("127.0.0.1", "localhost")

    /** A missing or unusable saved value falls back to the default server. */
    fun configured(saved: String?): String = saved?.let { runCatching { normalize(it) }.getOrNull() } ?: DEFAULT

    /**
     * Gives "scheme://host[:port]" in lower case, without a default port or trailing slash; an
     * address typed without a scheme is taken as https. Paths, queries and user info are refused.
     */
    fun normalize(value: String): String {
        val text = value.trim().trimEnd('/')
        val uri = URI(if ("://" in text) text else "https://$text")
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        require(
            host != null && (scheme == "https" || scheme == "http" && host in loopback) &&
                uri.rawUserInfo == null && uri.rawPath.isNullOrEmpty() && uri.rawQuery == null && uri.rawFragment == null
        ) { "服务器地址不正确，请输入 https:// 开头的地址" }
        val port = if (uri.port == -1 || uri.port == (if (scheme == "https") 443 else 80)) "" else ":${uri.port}"
        return "$scheme://$host$port"
    }
}
