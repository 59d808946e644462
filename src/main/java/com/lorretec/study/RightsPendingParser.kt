package com.lorretec.study

import java.util.UUID

fun parseRightsPending(raw: String?): RightsPending? {
    if (raw == null) return null
    val parts = raw.split(':')
    // Needs exactly one colon: a 36-character id, then 64 lowercase hex characters.
    require(parts.size == 2 && Regex("[a-fA-F0-9-]{36}").matches(parts[0]) && Regex("[a-f0-9]{64}").matches(parts[1])) { "Invalid pending identity; query before retry" }
    // Throws if the id is not a parseable UUID
    UUID.fromString(parts[0])
    return RightsPending(parts[0], parts[1])
}
