/*
 * Checks password rules, picks the guest cookie pair from header values, and keeps only digits
 * from text.
 */
package com.lorretec.study

import java.text.Normalizer

object AuthPolicy {
    fun passwordError(password: String, confirmation: String) = when {
        password.length !in 8..128 -> "密码需为8–128位"
        !Regex("[A-Za-z]").containsMatchIn(password) || !Regex("[0-9]").containsMatchIn(password) -> "密码至少包含一个英文字母和一个数字"
        password != confirmation -> "两次输入的密码不一致"
        else -> null
    }

    fun guestCookie(headers: List<String>) = headers
        .lastOrNull { it.substringBefore(';').matches(Regex("shiyi_guest=[a-f0-9]{48}")) }
        ?.substringBefore(';')

    /**
     * NFKC turns full-width digits into ASCII first, so "１２a3" with limit 2 gives "12".
     */
    fun digits(text: String, limit: Int) = Normalizer.normalize(text, Normalizer.Form.NFKC)
        .filter { it in '0'..'9' }
        .take(limit)
}
