/*
 * An immutable preference snapshot whose defaults match the store's read fallbacks.
 */
package com.lorretec.study

data class NativePreferences(
    val images: Boolean = true,
    val audio: String = "wifi",
    val motion: Boolean = true,
    val theme: String = "system",
    val autoUpload: Boolean = true
)
