/*
 * Suspend interface that loads, saves and clears a RightsPending for a RightsContext; load may
 * return null.
 */
package com.lorretec.study

interface RightsJournal {
    suspend fun load(context: RightsContext): RightsPending?

    suspend fun save(
        context: RightsContext,
        pending: RightsPending,
    )

    suspend fun clear(context: RightsContext)
}
