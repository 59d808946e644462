/*
 * Pairs a captcha id with its image string.
 */
package com.lorretec.study

data class AuthCaptcha(val id: String, val image: String)
