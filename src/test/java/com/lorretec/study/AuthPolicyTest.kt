/*
 * Pins three AuthPolicy helpers to fixed inputs: the order of passwordError's checks, which
 * Set-Cookie string guestCookie keeps, and how digits cleans and cuts a number.
 */
package com.lorretec.study

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AuthPolicyTest {
    @Test
    fun passwordRulesRunInOrderAndTheFirstFailureWins() {
        // Too short and unmatched at once, yet only the length message comes back, so length is
        // checked before the confirmation.
        assertEquals("密码需为8–128位", AuthPolicy.passwordError("a1", "different"))
        assertEquals("密码至少包含一个英文字母和一个数字", AuthPolicy.passwordError("abcdefgh", "x"))
        assertEquals("两次输入的密码不一致", AuthPolicy.passwordError("abcdefg1", "abcdefg2"))
        assertNull(AuthPolicy.passwordError("abcdefg1", "abcdefg1"))
    }

    @Test
    fun guestCookieTakesTheLastWellFormedOne() {
        val good = "shiyi_guest=" + "ab".repeat(24)
        val later = "shiyi_guest=" + "cd".repeat(24)
        // The last string's value is malformed, so the later of the two 48-character values wins,
        // returned without its attributes.
        assertEquals(later, AuthPolicy.guestCookie(listOf("$good; Path=/", "$later; HttpOnly", "shiyi_guest=XYZ; Path=/")))
        assertNull(AuthPolicy.guestCookie(listOf("session=1", "shiyi_guest=short")))
    }

    @Test
    fun digitsFoldFullWidthAndStopAtTheLimit() {
        assertEquals("1234", AuthPolicy.digits("１2-3 4５6", 4))
    }
}
