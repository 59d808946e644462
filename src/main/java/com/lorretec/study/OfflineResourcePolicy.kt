package com.lorretec.study

import java.net.URI

internal object OfflineResourcePolicy {
    // Maps a plain GET to the offline engine host onto a known file name, or null.
    fun name(url: String, method: String, files: Set<String>): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        // Raw and decoded paths must match, so percent-encoded names never map to a file.
        if (method != "GET" || uri.scheme != "https" || uri.host != "engine.lorretec.invalid" ||
            uri.port != -1 || uri.rawUserInfo != null || uri.rawQuery != null ||
            uri.rawFragment != null || uri.rawPath != uri.path
        ) return null
        val name = uri.path.removePrefix("/")
        // data.json is accepted even when files lacks it.
        return name.takeIf { it == "data.json" || it in files }
    }
}
