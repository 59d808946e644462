package com.lorretec.study

import org.json.JSONObject

internal suspend fun NativeOffline.loadPackage(base: String, owner: String): JSONObject {
    val key = MediaPolicy.scope(base, owner)
    // The cached package is reused only while its scope matches this server and owner.
    return if (cachedKey == key && cachedPackage != null) cachedPackage!! else {
        // A failed read throws and leaves the cache unchanged.
        store.read(base, owner)?.put("nativeScope", key)?.also {
            cachedKey = key
            cachedPackage = it
        } ?: error("还没有可用离线资料，请先联网下载")
    }
}
