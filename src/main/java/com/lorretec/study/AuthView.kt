package com.lorretec.study

import android.os.SystemClock
import android.webkit.WebView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop

/**
 * The sign-in screen: server address, the two login modes and guest entry. It owns the form state
 * LoginScreenContent works on, and the resend countdown, which runs down to state.codeRetryAt (an
 * elapsedRealtime instant).
 */
@Composable
internal fun AuthView(
    state: LibraryUiState,
    model: LibraryViewModel,
    onServer: (String) -> Unit,
    onError: () -> Unit,
) {
    val palette = LorretecPalette.current
    val ageConfirmed = rememberSaveable { mutableStateOf(false) }
    val transferConsent = rememberSaveable { mutableStateOf(false) }
    val email = rememberSaveable { mutableStateOf("") }
    val codeMode = rememberSaveable { mutableStateOf(false) }
    val resetPassword = rememberSaveable { mutableStateOf(false) }
    val inputError = remember { mutableStateOf<String?>(null) }
    val password = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val withdrawEmail = rememberSaveable { mutableStateOf("") }
    val token = remember { mutableStateOf("") }
    val challenge = remember { mutableStateOf("") }
    val seconds = remember { mutableIntStateOf(0) }
    // Keyed on the current server, so the field shows the address in use after every change.
    var server by rememberSaveable(state.server) { mutableStateOf(state.server) }
    LaunchedEffect(state.codeRetryAt) {
        do {
            val left = state.codeRetryAt - SystemClock.elapsedRealtime()
            seconds.intValue = if (left > 0) ((left + 999) / 1000).toInt() else 0
            if (seconds.intValue > 0) delay(1000)
        } while (seconds.intValue > 0)
    }
    // The server's error belongs to the mode it came from, so switching modes clears it.
    LaunchedEffect(Unit) {
        snapshotFlow { codeMode.value to resetPassword.value }.drop(1).collect { onError() }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = LorretecSpace.contentWidth).fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                ProductHeading("登录拾忆单词", "登录后学习记录在各设备同步；也可以先以游客身份体验。")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        server,
                        { server = it },
                        Modifier.weight(1f),
                        enabled = !state.loading,
                        label = { Text("服务器地址") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        shape = RoundedCornerShape(14.dp),
                        singleLine = true,
                    )
                    ProductOutlineButton(
                        { onServer(server.trim()) },
                        enabled = !state.loading && server.isNotBlank() && server.trim() != state.server,
                    ) { Text("连接") }
                }
                Surface(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), palette.surfaceSubtle) {
                    LoginModeTabs(state, palette, codeMode, resetPassword, password, token, inputError)
                }
            }
            LoginScreenContent(
                state, model, ageConfirmed, transferConsent, email, codeMode, resetPassword, inputError,
                password, passwordVisible, withdrawEmail, token, challenge, seconds,
            )
            OutlinedButton(
                onClick = { model.enterGuest() },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp).heightIn(min = 48.dp),
                enabled = !state.loading,
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, palette.line),
            ) { GuestModeLabel(palette) }
        }
    }
}

/** The captcha as the server sends it, an SVG data URI, drawn by a WebView. */
@Composable
internal fun CaptchaImage(image: String) {
    AndroidView(
        factory = { context -> WebView(context) },
        modifier = Modifier.fillMaxWidth().height(72.dp),
        update = { view ->
            view.loadDataWithBaseURL(null, "<img src=\"$image\" style=\"height:100%\"/>", "text/html", "utf-8", null)
        },
    )
}
