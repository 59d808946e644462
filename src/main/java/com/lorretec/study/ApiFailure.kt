package com.lorretec.study

/**
 * A failed server call: the HTTP status (0 when the network failed), the message shown to the
 * user, and the server's error code such as "REVISION_CHANGED" (empty when none).
 */
class ApiFailure(val status: Int, message: String, val code: String = "") : Exception(message)
