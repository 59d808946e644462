package com.lorretec.study

import org.json.JSONObject

// Account lookup, transfer consent, login, captcha, sign-in code and code verification
// operations. Members used here and declared elsewhere in this class:
//   val offlineActive: Boolean
//   val server: String
//   class LoginResult
class LibraryRepository(
    private val api: ApiClient,
    private val offline: NativeOffline,
) {
    suspend fun account(): Account? = if (offlineActive) offline.account(server) else {
        parseAccount(api.request(server, "/api/cloud/status"))
    }

    /**
     * transferConsent stays null when the field is absent or not a boolean; confirmedLogin treats
     * null as an unconfirmed login.
     */
    private fun parseAccount(json: JSONObject): Account? {
        val user = json.optJSONObject("user") ?: return null
        return Account(
            user.getString("id"),
            user.optString("email"),
            json.optBoolean("passwordSetupRequired"),
            json.opt("transferConsent") as? Boolean,
        )
    }

    suspend fun setTransferConsent(granted: Boolean): Boolean =
        api.request(server, "/api/cloud/transfer-consent", "PUT", JSONObject().put("granted", granted))
            .getBoolean("transferConsent")

    // Falls back to the status endpoint when the response carries no confirmed account.
    @Throws(ApiFailure::class)
    private suspend fun confirmedLogin(result: JSONObject, message: String): Account =
        parseAccount(result)?.takeIf { it.transferConsent != null } ?: account() ?: throw ApiFailure(401, message)

    suspend fun login(
        email: String,
        password: String,
        register: Boolean,
        ageConfirmed: Boolean,
        transferConsent: Boolean,
        withdrawClosure: Boolean = false,
    ): LoginResult {
        // Both checks throw before offline mode or the network is touched.
        require(ageConfirmed) { "请先确认已年满 14 周岁。" }
        require(transferConsent) { "请先确认个人信息出境的单独同意。" }
        // Offline mode is switched off before the request, so the account() fallback in
        // confirmedLogin asks the server rather than the offline store.
        offline.deactivate(server)
        val path = if (register) "/api/cloud/signup" else "/api/cloud/login"
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("age14Confirmed", ageConfirmed)
            .put("transferConsent", transferConsent)
            .put("withdrawClosure", withdrawClosure)
        val result = api.request(server, path, "POST", body)
        // When email verification is pending, only a message is returned and no account is
        // confirmed.
        return if (result.optBoolean("verificationRequired")) {
            LoginResult(message = "请先到邮箱完成验证，再回来登录。")
        } else {
            LoginResult(confirmedLogin(result, "登录结果尚未确认，请重试"))
        }
    }

    suspend fun captcha(): AuthCaptcha {
        val r = api.request(server, "/api/cloud/challenge")
        val image = r.getString("image")
        // The image must be a base64 SVG data URI of at most 30,000 characters, otherwise
        // IllegalArgumentException is thrown.
        require(image.startsWith("data:image/svg+xml;base64,") && image.length <= 30_000)
        return AuthCaptcha(r.getString("id"), image)
    }

    suspend fun sendCode(email: String, captcha: AuthCaptcha, answer: String, ageConfirmed: Boolean, transferConsent: Boolean, resetPassword: Boolean = false): Int {
        require(ageConfirmed) { "请先确认已年满 14 周岁。" }
        require(transferConsent) { "请先确认个人信息出境的单独同意。" }
        val body = JSONObject().put("email", email.trim()).put("challengeId", captcha.id)
            .put("challengeAnswer", answer).put("age14Confirmed", ageConfirmed)
            .put("transferConsent", transferConsent).put("resetPassword", resetPassword)
        val result = api.request(server, "/api/cloud/code", "POST", body)
        // A false "sent" throws IllegalStateException.
        check(result.getBoolean("sent"))
        // A missing retryAfter means 60 seconds, and any value is clamped to 1..300, so 0 becomes
        // 1 and 900 becomes 300.
        return result.optInt("retryAfter", 60).coerceIn(1, 300)
    }

    suspend fun verifyCode(email: String, token: String, ageConfirmed: Boolean, transferConsent: Boolean, withdrawClosure: Boolean = false, resetPassword: Boolean = false): Account {
        require(ageConfirmed) { "请先确认已年满 14 周岁。" }
        require(transferConsent) { "请先确认个人信息出境的单独同意。" }
        offline.deactivate(server)
        val body = JSONObject().put("email", email.trim()).put("token", token)
            .put("age14Confirmed", ageConfirmed).put("transferConsent", transferConsent)
            .put("withdrawClosure", withdrawClosure).put("resetPassword", resetPassword)
        return confirmedLogin(
            api.request(server, "/api/cloud/verify", "POST", body),
            "验证结果尚未确认，请重试",
        )
    }

}
