/*
 * Decides which media this client will fetch and how large it may be, and where from. A MIME type
 * picks a byte limit, or is refused. Hashes must be 64 lowercase hex characters, and digest
 * produces exactly that shape. target accepts a media URL only if it is the server's own path for
 * that hash or an HTTPS object URL under the owner's prefix.
 */
package com.lorretec.study

import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest

object MediaPolicy {
    val imageTypes = setOf(
        "image/jpeg",
        "image/png",
        "image/webp",
        "image/gif",
        "image/avif",
    )
    val fontTypes = setOf(
        "font/ttf",
        "font/otf",
        "font/woff",
        "font/woff2",
        "application/font-woff",
        "application/x-font-ttf",
        "application/x-font-opentype",
    )
    /**
     * SVG counts as a resource but is kept out of imageTypes.
     */
    val resourceTypes = imageTypes + fontTypes + "image/svg+xml"
    val audioTypes = setOf(
        "audio/mpeg",
        "audio/mp3",
        "audio/x-mpeg",
        "audio/ogg",
        "audio/opus",
        "audio/wav",
        "audio/x-wav",
        "audio/wave",
        "audio/x-pn-wav",
        "audio/mp4",
        "audio/x-m4a",
        "audio/m4a",
        "audio/aac",
        "audio/flac",
        "audio/webm",
    )

    /**
     * Resources may be 8 MiB (8,388,608 bytes) and audio 20 MiB; any other type throws
     * IllegalArgumentException.
     */
    fun limit(mime: String): Long = when {
        mime in resourceTypes -> 8L * 1024 * 1024
        mime in audioTypes -> 20L * 1024 * 1024
        else -> throw IllegalArgumentException("该媒体格式暂不支持预览")
    }

    fun validateHash(hash: String) {
        require(hash.matches(Regex("[a-f0-9]{64}"))) { "媒体编号不正确" }
    }

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 result is 64 characters and passes
     * validateHash.
     */
    fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The server is normalized first, so different spellings of one server give the same scope for
     * an owner.
     */
    fun scope(server: String, owner: String): String =
        digest("${ServerAddress.normalize(server)}|$owner".toByteArray())

    /**
     * Accepts either the server's own `/media/<hash>` path or an HTTPS COS object URL
     * under the owner's prefix; the flag tells whether the server path was used.
     */
    @Throws(URISyntaxException::class)
    fun target(server: String, owner: String, hash: String, url: String): Pair<String, Boolean> {
        validateHash(hash)
        // This is an exact string match, so a query or trailing slash on the server path fails it.
        val origin = url == "/media/$hash"
        val uri = URI(url)
        // A remote URL is accepted only on the default HTTPS port, with no user info or fragment,
        // and with its raw (still percent-encoded) path equal to the owner's object path.
        val remote = uri.scheme == "https" && uri.rawUserInfo == null && uri.port == -1 &&
            uri.fragment == null && uri.host?.matches(Regex("[a-z0-9-]+\\.cos\\.[a-z0-9-]+\\.myqcloud\\.com")) == true &&
            uri.rawPath == "/$owner/objects/$hash"
        require(origin || remote) { "媒体地址与账号不匹配" }
        return (if (origin) ServerAddress.normalize(server) + url else uri.toASCIIString()) to origin
    }
}
