/*
 * Suspend interface that fetches legal text, lists tickets, and submits or withdraws tickets by
 * id, each per RightsContext.
 */
package com.lorretec.study

import org.json.JSONException

interface RightsTransport {
    suspend fun legal(context: RightsContext): RightsLegal

    suspend fun list(context: RightsContext): List<RightsTicket>

    /**
     * Declares JSONException for Java callers of submit.
     */
    @Throws(JSONException::class)
    suspend fun submit(
        context: RightsContext,
        id: String,
        input: RightsInput,
    ): RightsTicket

    suspend fun withdraw(
        context: RightsContext,
        id: String,
    ): RightsTicket
}
