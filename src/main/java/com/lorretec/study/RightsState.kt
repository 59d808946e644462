/*
 * Immutable state value whose fields all default, so RightsState() is idle, empty and error-free.
 */
package com.lorretec.study

data class RightsState(
    val busy: Boolean = false,
    val legal: RightsLegal? = null,
    val tickets: List<RightsTicket> = emptyList(),
    val pending: RightsPending? = null,
    val notice: String? = null,
    val error: String? = null,
)
