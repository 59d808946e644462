/*
 * Immutable value describing a ticket by id, kind, status and notice strings.
 */
package com.lorretec.study

data class RightsTicket(
    val id: String,
    val kind: String,
    val status: String,
    val notice: String,
)
