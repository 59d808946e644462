package com.lorretec.study

import android.util.AtomicFile
import org.json.JSONObject
import java.io.FileOutputStream
import java.io.IOException
import kotlin.text.Charsets

private suspend fun LibraryRepository.writeOverviewCache(json: JSONObject, origin: String) {
    // This mutates the caller's object, so its profile entry is gone after the call.
    json.remove("profile")
    val bytes = JSONObject().put("origin", origin).put("overview", json)
        .toString().toByteArray(Charsets.UTF_8)
    synchronized(homeCache) {
        // The limit applies to the encoded UTF-8 bytes; oversized overviews delete the existing
        // cache instead.
        if (bytes.size <= catalogueCacheLimit) {
            try {
                val out = homeCache.startWrite()
                try {
                    out.write(bytes)
                    homeCache.finishWrite(out)
                } catch (error: IOException) {
                    // failWrite discards the partial file and keeps the previous cache.
                    homeCache.failWrite(out); throw error
                }
            } catch (_: IOException) {
                // A failed cache write is ignored; the overview is simply not cached.
            }
        } else homeCache.delete()
    }
}
