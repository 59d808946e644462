/*
 * Decides whether a failed request may be retried, based on its method, route, attempt count and
 * status code, and how long to wait before trying again.
 */
package com.lorretec.study

/** GET 最多尝试 2 次；评分提交（POST /api/mobile/review）最多尝试 3 次；其他请求不重试。 */
object RequestPolicy {
    fun retry(method: String, attempt: Int, status: Int, route: String = ""): Boolean {
        val allowed = when {
            method == "GET" -> 2
            method == "POST" && route == "/api/mobile/review" -> 3
            else -> return false
        }
        return attempt < allowed &&
            status in setOf(0, 408, 429, 500, 502, 503, 504)
    }
    /**
     * The delay doubles per attempt and stops growing at attempt 2, so attempt 0 waits 500 ms,
     * attempt 1 waits 1000 ms, and attempt 2 or more waits 2000 ms.
     */
    fun delayMillis(attempt: Int): Long = 500L shl attempt.coerceIn(0, 2)
}
