/*
 * Immutable account record with value equality from the data class.
 */
package com.lorretec.study

/**
 * Omitting transferConsent leaves it null, separate from an explicit true or false.
 */
data class Account(
    val id: String,
    val email: String,
    val passwordSetupRequired: Boolean,
    val transferConsent: Boolean? = null,
)
