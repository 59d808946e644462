/*
 * Draws a login form whose every field lives in MutableState holders owned by the caller, so the
 * values outlive this composable. A `codeMode` flag picks one of two flows: password sign-in, or
 * an email-code flow that takes a captcha answer, sends a six-digit code and verifies it. User
 * actions go to `LibraryViewModel`, which reports progress, errors, the current captcha and
 * notices back through `LibraryUiState`. A local `inputError` is shown in place of `state.error`,
 * and either one hides `state.notice`.
 */
package com.lorretec.study

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
internal fun LoginScreenContent(
    state: LibraryUiState,
    model: LibraryViewModel,
    ageConfirmedState: MutableState<Boolean>,
    transferConsentState: MutableState<Boolean>,
    emailState: MutableState<String>,
    codeModeState: MutableState<Boolean>,
    resetPasswordState: MutableState<Boolean>,
    inputErrorState: MutableState<String?>,
    passwordState: MutableState<String>,
    passwordVisibleState: MutableState<Boolean>,
    withdrawEmailState: MutableState<String>,
    tokenState: MutableState<String>,
    challengeState: MutableState<String>,
    secondsState: MutableIntState,
) {
    // These delegates write straight back into the caller's holders, so resetting a field here
    // resets it for the owner too; `seconds` is only read, as this code never changes the
    // countdown.
    var email by emailState
    var password by passwordState
    var passwordVisible by passwordVisibleState
    var codeMode by codeModeState
    var resetPassword by resetPasswordState
    var ageConfirmed by ageConfirmedState
    var transferConsent by transferConsentState
    var inputError by inputErrorState
    var token by tokenState
    var challenge by challengeState
    val seconds by secondsState
    var withdrawEmail by withdrawEmailState
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        if (state.restoring || state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // A stored session that is slow to restore can be let go; its credentials stay for a reconnect.
        if (state.restoring) TextButton({ model.cancelConnection() }) { Text("取消连接") }
        // One checkbox stands for both the age and the transfer consent, so it shows as ticked
        // only when both flags are true.
        val eligible = ageConfirmed && transferConsent
        val consentEnabled = !state.loading && !state.restoring
        ProductCheckboxRow(
            "我已年满 14 周岁，已阅读并同意《服务协议》与《隐私政策》",
            eligible,
            consentEnabled,
        ) {
            // Setting both flags from the same value keeps them in step, and any earlier consent
            // error is cleared at once.
            ageConfirmed = it
            transferConsent = it
            inputError = null
        }
        AccountSupportEntry(state, model, true)
        OutlinedTextField(
            email,
            { email = it; inputError = null },
            label = { Text("邮箱") },
            enabled = !state.loading,
            shape = RoundedCornerShape(14.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        if (!codeMode) {
            OutlinedTextField(
                password,
                { password = it; inputError = null },
                label = { Text("密码") },
                enabled = !state.loading,
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { PasswordVisibilityButton(state, passwordVisibleState) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                shape = RoundedCornerShape(14.dp),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            LearningButton(
                {
                    // The consent check comes first, so a missing tick is reported even when the
                    // password is also invalid. A 7-character password gets the second message,
                    // while one of 8 or 128 characters passes.
                    val nextError = when {
                        !(ageConfirmed && transferConsent) -> "请先勾选同意《服务协议》与《隐私政策》。"
                        email.isBlank() || password.length !in 8..128 -> "请填写邮箱和 8–128 位密码。"
                        else -> null
                    }
                    inputError = nextError
                    if (nextError == null) {
                        // The last argument is true only after the withdraw button below has
                        // stored this same trimmed email. The email itself is passed untrimmed.
                        model.authenticate(email, password, false, ageConfirmed, transferConsent, withdrawEmail == email.trim())
                    }
                },
                Modifier.fillMaxWidth().heightIn(min = LorretecSpace.control),
                enabled = !state.loading && !state.restoring,
                shape = RoundedCornerShape(14.dp),
            ) { LoginSubmitLabel(state) }
            TextButton(
                {
                    // Entering code mode also marks the flow as a password reset. Clearing the
                    // password, token and captcha answer stops stale input from carrying into the
                    // new flow.
                    codeMode = true
                    resetPassword = true
                    password = ""
                    token = ""
                    challenge = ""
                    inputError = null
                },
                enabled = !state.loading && !state.restoring,
            ) { Text("忘记密码，使用邮箱验证码") }
        } else {
            // The captcha answer field appears only while the state holds a captcha, and the send
            // button stays disabled until then.
            state.captcha?.let {
                // Keying on the captcha id gives each new captcha a fresh composition, so
                // remembered state from the previous image is not reused.
                key(it.id) {
                    CaptchaImage(it.image)
                }
                OutlinedTextField(
                    challenge,
                    { challenge = AuthPolicy.digits(it, 5) },
                    label = { Text("算术验证码（区分大小写）") },
                    enabled = !state.loading,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(14.dp),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ProductOutlineButton(
                    {
                        // An answer typed for the old image would not match the new one, so it is
                        // cleared before the refresh is requested.
                        challenge = ""
                        model.refreshCaptcha()
                    },
                    Modifier.weight(1f).heightIn(min = 48.dp),
                    enabled = !state.loading && seconds == 0,
                ) { CaptchaButtonLabel(state) }
                // This button requests the email code using the captcha answer and the reset flag.
                // It is disabled while the resend countdown is above zero.
                LearningButton(
                    {
                        // The only email check here is the presence of '@'; any other validation
                        // is left to `sendCode`.
                        if (!email.contains('@')) {
                            inputError = "请填写有效邮箱"
                        } else {
                            model.sendCode(email, challenge, ageConfirmed, transferConsent, resetPassword)
                        }
                    },
                    Modifier.weight(1.2f).heightIn(min = 48.dp),
                    enabled = ageConfirmed &&
                        transferConsent &&
                        !state.loading &&
                        seconds == 0 &&
                        state.captcha != null &&
                        challenge.length == 5,
                ) {
                    // The label reads the countdown holder directly, so it can show the remaining
                    // seconds while the button is disabled.
                    ResendCountdownLabel(secondsState)
                }
            }
            // The code is kept to at most 6 filtered characters, and verifying needs exactly 6,
            // for example "123456".
            OutlinedTextField(
                token,
                { token = AuthPolicy.digits(it, 6) },
                label = { Text("6 位邮箱验证码") },
                enabled = !state.loading,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = RoundedCornerShape(14.dp),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            LearningButton(
                {
                    // Verifying passes the same withdraw flag and reset flag as the other calls,
                    // so a reset begun with "forgot password" finishes through this call.
                    model.verifyCode(email, token, ageConfirmed, transferConsent, withdrawEmail == email.trim(), resetPassword)
                },
                Modifier.fillMaxWidth().heightIn(min = LorretecSpace.control),
                enabled = ageConfirmed &&
                    transferConsent &&
                    !state.loading &&
                    token.length == 6 &&
                    email.isNotBlank(),
                shape = RoundedCornerShape(14.dp),
            ) { Text("验证并登录") }
        }
        (inputError ?: state.error)?.let { ProductNotice(it, true) }
        // The withdraw button shows only while the server allows withdrawal and no withdrawal has
        // been prepared for the current trimmed email; editing the email brings it back.
        if (state.closureCanWithdraw && withdrawEmail != email.trim()) {
            ProductOutlineButton({
                // Storing the email hides the button and makes the next sign-in carry the withdraw
                // flag. The token is cleared because a new verification is required, and the
                // message tells the user which step to repeat.
                withdrawEmail = email.trim()
                token = ""
                inputError = if (codeMode) {
                    "请重新获取验证码并验证身份，以撤回注销。"
                } else {
                    "请再次输入密码并登录，以撤回注销。"
                }
            }) { Text("撤回注销申请") }
        }
        // Notices are informational and yield to any error, and they are also held back while a
        // request is running.
        if (inputError == null && state.error == null && !state.loading) {
            state.notice?.let { ProductNotice(it, false) }
        }
        // The reconnect button depends on the notice text containing the credentials-kept phrase.
        // If the view model reworded that notice, the button would no longer appear.
        if (state.notice?.contains("凭据保留") == true) {
            ProductOutlineButton({ model.reconnect() }, Modifier.fillMaxWidth(), enabled = !state.loading) {
                Text("原纪录已保留，重新连接")
            }
        }
    }
}
