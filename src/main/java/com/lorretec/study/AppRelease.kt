/*
 * Describes an app build; canInstall requires one fixed URL, a 64-hex-digit sha256 and a size from
 * 1 byte to 32 MiB.
 */
package com.lorretec.study

data class AppRelease(
    val code: Int,
    val name: String,
    val notes: String,
    val url: String?,
    val sha256: String? = null,
    val sizeBytes: Long = 0,
) {
    fun canInstall(): Boolean = url == "https://release-host.example/download/android.apk" && sha256?.matches(Regex("[0-9a-fA-F]{64}")) == true && sizeBytes in 1..33554432L
}
