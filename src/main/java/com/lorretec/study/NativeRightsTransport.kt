/*
 * Implements the rights transport on top of the library repository's rightsRequest, and turns each
 * ApiFailure into a RightsFailure that carries the same status. Legal text comes from the server
 * while the context is online. When the device is offline, or the online call fails for any reason
 * other than cancellation, it is read from a bundled asset and marked as fallback. Listing,
 * submitting and withdrawing requests all parse their responses through ticket, which rejects
 * deletion responses and request ids that are not UUIDs.
 */
package com.lorretec.study

import android.content.Context
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class NativeRightsTransport(
    private val context: Context,
    private val repository: LibraryRepository,
) : RightsTransport {
    /**
     * Only ApiFailure is translated here; any other exception from the repository propagates
     * unchanged to the caller.
     */
    private suspend fun call(
        context: RightsContext,
        route: String,
        method: String = "GET",
        body: JSONObject? = null,
    ): JSONObject = try {
        repository.rightsRequest(context.origin, context.owner, route, method, body)
    } catch (error: ApiFailure) { throw RightsFailure(error.status) }

    /**
     * Each section is a two-element JSON array read as a (first, second) pair; an entry with fewer
     * than two elements makes getString throw JSONException.
     */
    private fun legalSections(json: JSONObject, key: String): List<Pair<String, String>> {
        val value = json.getJSONObject(key).getJSONArray("sections")
        return List(value.length()) { index ->
            val pair = value.getJSONArray(index)
            pair.getString(0) to pair.getString(1)
        }
    }

    /**
     * The fallback flag records whether the text came from the bundled asset rather than the
     * server.
     */
    private fun legal(json: JSONObject, fallback: Boolean) = RightsLegal(
        json.getString("revision"),
        json.getString("notice"),
        legalSections(json, "privacy"),
        legalSections(json, "terms"),
        fallback,
    )

    override suspend fun legal(context: RightsContext): RightsLegal {
        if (context.online) {
            try {
                return legal(call(context, "/api/legal"), false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any other failure falls back to the bundled copy below.
            }
        }
        // The asset is read on the IO dispatcher; if the asset is missing or malformed, that
        // exception reaches the caller, with no further fallback.
        return withContext(Dispatchers.IO) {
            val raw = this@NativeRightsTransport.context.assets.open("legal-preparation.json")
                .bufferedReader().use { it.readText() }
            legal(JSONObject(raw), true)
        }
    }

    /**
     * A missing dataDeleted key counts as false; a true value fails the check with
     * IllegalStateException.
     */
    private fun ticket(json: JSONObject): RightsTicket {
        check(!json.optBoolean("dataDeleted")) { "Unexpected deletion response" }
        // UUID.fromString only validates the id and throws IllegalArgumentException on a malformed
        // value; the original string is what gets stored.
        return RightsTicket(
            json.getString("requestId").also { UUID.fromString(it) },
            json.getString("kind"),
            json.getString("status"),
            json.getString("notice"),
        )
    }

    override suspend fun list(context: RightsContext): List<RightsTicket> {
        val array = call(context, "/api/account/requests").getJSONArray("requests")
        // More than 50 entries throws IllegalArgumentException before any ticket is parsed.
        require(array.length() <= 50)
        return List(array.length()) { index -> ticket(array.getJSONObject(index)) }
    }

    /**
     * The response's requestId is validated as a UUID but is not compared with the id that was
     * sent.
     */
    override suspend fun submit(context: RightsContext, id: String, input: RightsInput): RightsTicket =
        ticket(call(
            context,
            "/api/account/requests",
            "POST",
            JSONObject()
                .put("requestId", id)
                .put("kind", input.kind)
                .put("message", input.message)
                .put("confirm", input.confirm),
        ))

    override suspend fun withdraw(context: RightsContext, id: String): RightsTicket {
        // Rejects ids that are not UUIDs before they reach the route.
        UUID.fromString(id)
        return ticket(call(context, "/api/account/requests/$id/withdraw", "POST", JSONObject()))
    }
}
