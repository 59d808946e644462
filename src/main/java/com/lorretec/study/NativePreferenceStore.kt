/*
 * Stores a NativePreferences value in a private SharedPreferences file under fixed keys. read
 * substitutes defaults for missing or unrecognised entries, and write checks audio and theme
 * before committing all five fields together.
 */
package com.lorretec.study

import android.content.Context

class NativePreferenceStore(context: Context) {
    private val prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE)

    fun read(): NativePreferences {
        val ids = setOf("all", "wifi", "off")
        // An unrecognised stored audio value such as "cellular" reads back as "wifi", and an
        // unrecognised theme reads back as "system".
        return NativePreferences(
            prefs.getBoolean("images", true),
            prefs.getString("audio", "wifi")!!.takeIf { it in ids } ?: "wifi",
            prefs.getBoolean("motion", true),
            prefs.getString("theme", "system")!!.takeIf { it in setOf("system", "light", "dark") } ?: "system",
            prefs.getBoolean("autoUpload", true)
        )
    }

    fun write(p: NativePreferences) {
        require(p.audio in setOf("all", "wifi", "off"))
        require(p.theme in setOf("system", "light", "dark"))
        // commit is synchronous, and a false result makes check throw IllegalStateException.
        check(prefs.edit()
            .putBoolean("images", p.images)
            .putString("audio", p.audio)
            .putBoolean("motion", p.motion)
            .putString("theme", p.theme)
            .putBoolean("autoUpload", p.autoUpload)
            .commit())
    }

    private companion object { const val KEY = "native-preferences-v1" }
}
