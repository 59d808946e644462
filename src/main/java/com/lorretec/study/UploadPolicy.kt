/*
 * Treats status 0, 408, 429 and any 5xx as retryable.
 */
package com.lorretec.study

object UploadPolicy {
    fun retry(status: Int) = status == 0 || status == 408 || status == 429 || status in 500..599
}
