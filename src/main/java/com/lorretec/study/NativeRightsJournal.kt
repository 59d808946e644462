/*
 * Implements RightsJournal by keeping one pending record for each origin and owner pair in a
 * private SharedPreferences file under a hashed key. Every operation runs on the IO dispatcher,
 * and save and clear commit synchronously and throw IllegalStateException on failure.
 */
package com.lorretec.study

import android.content.Context

import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NativeRightsJournal(context: Context) : RightsJournal {
    private val prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE)

    // Storage key: hex SHA-256 of origin and owner joined by a NUL character.
    private fun key(c: RightsContext): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest("${c.origin}\u0000${c.owner}".toByteArray())
        // Each byte becomes two lowercase hex digits, which gives a 64-character key.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    override suspend fun load(context: RightsContext): RightsPending? = withContext(Dispatchers.IO) {
        parseRightsPending(prefs.getString(key(context), null))
    }

    override suspend fun save(context: RightsContext, pending: RightsPending) = withContext(Dispatchers.IO) {
        // The record is saved as id and signature joined by a colon, and this is the string that
        // load passes to parseRightsPending.
        check(prefs.edit().putString(key(context), "${pending.id}:${pending.signature}").commit())
    }

    override suspend fun clear(context: RightsContext) = withContext(Dispatchers.IO) {
        check(prefs.edit().remove(key(context)).commit())
    }

    private companion object { const val KEY = "rights-operation-identities-v1" }
}
