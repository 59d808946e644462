/*
 * Immutable value of revision, notice, and privacy and terms string pairs; localDraft defaults
 * false.
 */
package com.lorretec.study

data class RightsLegal(
    val revision: String,
    val notice: String,
    val privacy: List<Pair<String, String>>,
    val terms: List<Pair<String, String>>,
    val localDraft: Boolean = false,
)
