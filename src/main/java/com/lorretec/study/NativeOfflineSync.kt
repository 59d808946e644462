package com.lorretec.study

import org.json.JSONArray

internal suspend fun NativeOffline.syncDone(base: String, owner: String, events: JSONArray) {
    store.acknowledged(base, owner, events.length())
    store.activate(base, null)
    // Dropping the cache makes the next pkg call read the store again.
    cachedPackage = null
    cachedKey = ""
    engine.close()
}
