/*
 * Renders one study card natively. NativeCardView asks the view model to render the card, then
 * turns the result into an in-memory PreparedCard on the IO dispatcher through buildPreparedCard.
 * It shows that card in a WebView that serves only the prepared page and the media
 * CardResourcePolicy accepts. Each outcome is reported through vm.rendered, with true only once
 * the page has drawn with no failed or blocked resource. Lifecycle state, a retry counter and an
 * error string drive reloading.
 */
package com.lorretec.study

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun NativeCardView(book: Book, card: Word, revealed: Boolean, vm: LibraryViewModel) {
    // Read once at first composition, so later server or account changes in the state do not reach
    // this instance's rendered calls.
    val origin = remember { vm.state.value.server }
    val owner = remember { vm.state.value.account?.id }
    var typed by remember { mutableStateOf("") }
    var retry by remember { mutableIntStateOf(0) }
    var content by remember { mutableStateOf<PreparedCard?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var needsRefresh by remember { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Starts from the current lifecycle state and is then kept current by the observer below.
    // While it is false the WebView branch leaves composition, so a stopped screen releases its
    // WebView.
    var foreground by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
    // The observer outlives recompositions, so it reads revealed through this updated state rather
    // than the value captured when the effect started.
    val revealedState = rememberUpdatedState(revealed)
    DisposableEffect(lifecycle) { val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) { foreground = false; vm.rendered(card, revealedState.value, false, origin, owner) }; if (event == Lifecycle.Event.ON_START) foreground = true }; lifecycle.addObserver(observer); onDispose { lifecycle.removeObserver(observer) } }
    // Re-runs when the card flips or retry is bumped. typed is read at launch but is not a key, so
    // typing alone does not re-render.
    LaunchedEffect(revealed, retry) {
        // Clearing first returns the UI to the loading branch and marks the card not rendered
        // until the new page draws.
        vm.rendered(card, revealed, false, origin, owner); content = null; error = null; needsRefresh = false
        // File reads and decoding run off the main thread. Cancellation is rethrown so a flip
        // mid-load ends this run. Any other exception becomes the error text, and only an
        // ApiFailure with code CARD_CHANGED also sets needsRefresh.
        try { val rendered = vm.render(book, card, revealed, typed); content = withContext(Dispatchers.IO) { buildPreparedCard(rendered, vm) } }
        catch (error: CancellationException) { throw error }
        catch (failure: Exception) { needsRefresh = failure is ApiFailure && failure.code == "CARD_CHANGED"; error = failure.message ?: "卡面读取失败，请重试" }
    }
    // Runs again whenever error or foreground changes, so an error still showing is re-reported
    // with the extra true flag when the screen returns to the foreground.
    LaunchedEffect(error, foreground) { if (foreground && error != null) vm.rendered(card, revealed, false, origin, owner, true) }
    val current = content
    when {
        // With needsRefresh the button asks the view model for the latest card; otherwise bumping
        // retry restarts the load effect above.
        error != null -> { Text(error!!, color = MaterialTheme.colorScheme.error); TextButton({ if (needsRefresh) vm.retry() else retry++ }) { Text(if (needsRefresh) "读取最新卡片" else "重新读取卡面") } }
        current == null -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp); Text("正在准备${if (revealed) "答案" else "题面"}…") }
        // Keying on revealed and retry discards the WebView, height and flags on every flip or
        // reload, so one WebView never serves two loads.
        foreground -> key(revealed, retry) {
            var cardHeight by remember { mutableIntStateOf(160) }
            // Capped at 72% of screen height but never below 160. For example, a 640 dp screen
            // gives 460 dp.
            val maximumHeight = (LocalConfiguration.current.screenHeightDp * 0.72f).toInt().coerceAtLeast(160)
            // pageFailed records any blocked or failed load for this WebView. attached goes false
            // in onRelease so late callbacks are ignored.
            val pageFailed = remember { AtomicBoolean(false) }; val attached = remember { AtomicBoolean(true) }
            // The view stays invisible until drawn. Script, storage, cache, file and content
            // access are off, and downloads are ignored. A fontScale of 1.3 gives textZoom 149,
            // clamped to 80..250.
            AndroidView(factory = { context -> WebView(context).apply { visibility = View.INVISIBLE; settings.javaScriptEnabled = false; settings.domStorageEnabled = false; settings.cacheMode = WebSettings.LOAD_NO_CACHE; settings.allowFileAccess = false; settings.allowContentAccess = false; settings.blockNetworkLoads = false; settings.blockNetworkImage = false; settings.setSupportMultipleWindows(false); settings.javaScriptCanOpenWindowsAutomatically = false; settings.mediaPlaybackRequiresUserGesture = true; settings.builtInZoomControls = true; settings.displayZoomControls = false; settings.textZoom = (context.resources.configuration.fontScale * 115).toInt().coerceIn(80, 250); setDownloadListener { _, _, _, _, _ -> }; webViewClient = object : WebViewClient() {
            // Every navigation is refused, so links inside the card cannot leave the page.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true
            // The page and its media are served only from the prepared card; every other request is blocked.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val uri = request.url
                // The render URL is answered with the prepared HTML, so the page itself never
                // comes from the network.
                if (request.method == "GET" && uri.toString() == "https://card.study.example/render") return WebResourceResponse("text/html", "utf-8", current.html.toByteArray().inputStream())
            // A lookup succeeds only for a GET of a known hash. Its type falls back to image/png
            // when no mime is stored.
            val hash = CardResourcePolicy.hash(uri.toString(), request.method, current.images.keys); val bytes = hash?.let { current.images[it] }
                if (bytes != null) return WebResourceResponse(hash?.let { current.mimes[it] } ?: "image/png", null, 200, "OK", mapOf("Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff"), bytes.inputStream())
                // Any other request gets an empty 403 and marks the page failed, except favicon
                // requests, which are blocked without counting as a failure.
                if (uri.path != "/favicon.ico") pageFailed.set(true); return WebResourceResponse("text/plain", "utf-8", 403, "Blocked", emptyMap(), ByteArray(0).inputStream())
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, failure: WebResourceError) {
                // The error is set only while attached, so a released view cannot overwrite the
                // state of a newer load.
                if (attached.get() && request.url.path != "/favicon.ico") { pageFailed.set(true); vm.rendered(card, revealed, false, origin, owner); error = "卡面加载失败，请重试" }
            }
            // Only the render URL counts. If any resource failed, the card is reported not
            // rendered and an error replaces it instead of waiting for drawing.
            override fun onPageFinished(view: WebView, url: String) { if (attached.get() && url == "https://card.study.example/render") { if (pageFailed.get()) { vm.rendered(card, revealed, false, origin, owner); error = "卡面资源未完整加载，暂不评分，请重试或到网页学习"; return }
                // Height and visibility change only once the page is ready to draw. For example, a
                // contentHeight of 300 gives 312, and anything below 132 gives 144.
                view.postVisualStateCallback(0L, object : WebView.VisualStateCallback() { override fun onComplete(requestId: Long) { if (attached.get() && !pageFailed.get()) { cardHeight = (view.contentHeight + 12).coerceAtLeast(144); view.visibility = View.VISIBLE; vm.rendered(card, revealed, true, origin, owner) } } }) } }
            // Returning true marks the renderer loss as handled, so this composable reports
            // failure and offers a reload.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean { if (!attached.get()) return true; pageFailed.set(true); vm.rendered(card, revealed, false, origin, owner); error = "卡片视图暂时不可用，请重新读取"; return true }
            }; loadUrl("https://card.study.example/render") } }, modifier = Modifier.fillMaxWidth().height(cardHeight.coerceAtMost(maximumHeight).dp), onRelease = { view -> attached.set(false); vm.rendered(card, revealed, false, origin, owner); view.stopLoading(); view.destroy() })
        }
    }
    // Input is cut to 4096 characters and shown only before reveal. Its value feeds the render
    // that runs when revealed flips.
    if (!revealed && card.hasTyping) OutlinedTextField(typed, { typed = it.take(4096) }, Modifier.fillMaxWidth(), label = { Text("输入答案") }, supportingText = { Text("揭晓后对照，不计分") })
    if (revealed) current?.comparison?.let { comparison -> Text(if (comparison.correct) "输入一致" else "对照答案", style = MaterialTheme.typography.titleMedium); Text("你的输入：" + comparison.provided.ifBlank { "（空白）" }); Text("参考答案：" + comparison.expected); Text("输入对照仅供参考，不会自动替你评分。", style = MaterialTheme.typography.bodySmall) }
}

/**
 * Reads every media file into memory under a shared 25,165,824-byte budget. SVGs go through
 * SvgPolicy.validate, and font types are kept as read. Everything else is decoded, downsampled and
 * re-encoded as PNG.
 */
private fun buildPreparedCard(rendered: CardRender, vm: LibraryViewModel): PreparedCard {
    // Checks the on-disk sizes first, so an oversized set fails before any file is read.
    check(rendered.images.values.sumOf(File::length) <= 25_165_824L) { "题面媒体较大，请到网页学习" }
    var usedBytes = 0
    // Adds each output's size to a running total and throws once the total passes the budget.
    fun bounded(bytes: ByteArray): ByteArray { usedBytes += bytes.size; check(usedBytes <= 25_165_824) { "题面媒体较大，请到网页学习" }; return bytes }
    // A mutable copy, because raster entries are relabelled as PNG.
    val mimes = rendered.mimes.toMutableMap()
    val images = rendered.images.mapValues { (hash, file) ->
        if (rendered.mimes[hash] == "image/svg+xml") bounded(SvgPolicy.validate(file.readBytes())) else if (rendered.mimes[hash] in MediaPolicy.fontTypes) bounded(file.readBytes()) else {
            mimes[hash] = "image/png"
        // Reads only the dimensions, without allocating pixels. An unreadable file leaves them at
        // -1 and fails the check below.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeFile(file.path, bounds)
        check(bounds.outWidth in 1..12000 && bounds.outHeight in 1..12000 && bounds.outWidth.toLong() * bounds.outHeight <= 64_000_000L) { "图片尺寸暂不支持原生卡面" }
        // Doubles until both sides fit within 1024. For example, 3000x2000 gives a sample of 4,
        // for 750x500.
        var sample = 1; while (bounds.outWidth / sample > 1024 || bounds.outHeight / sample > 1024) sample *= 2
        val decoded = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: error("题面图片无法解码，请到网页查看")
        // The recycle in finally frees the pixels even when compress or the budget check throws.
        try { ByteArrayOutputStream().use { output -> check(decoded.compress(Bitmap.CompressFormat.PNG, 100, output)); bounded(output.toByteArray()) } } finally { decoded.recycle() }
        }
    }
    check(images.values.sumOf { it.size } <= 25_165_824) { "题面图片较大，暂请到网页学习" }
    // When the motion preference is off, a style disabling animations is inserted before </head>.
    // HTML without </head> is left unchanged.
    return PreparedCard(if (vm.state.value.preferences.motion) rendered.html else rendered.html.replace("</head>", "<style>*{animation:none!important;transition:none!important}</style></head>"), images, rendered.comparison, mimes)
}

/** Which prepared resource a WebView request asks for: a GET of the card host's /media/<hash> for a known hash. */
internal object CardResourcePolicy {
    /**
     * Returns null for a non-GET, a URL outside the media prefix, or an unknown hash. Whatever
     * follows the prefix, query included, must match a key exactly.
     */
    fun hash(url: String, method: String, known: Set<String>): String? {
        if (method != "GET") return null
        // removePrefix returns the URL unchanged when the prefix is absent, which the takeIf turns
        // into null.
        val hash = url.removePrefix("https://card.study.example/media/").takeIf { it != url } ?: return null
        return hash.takeIf { it in known }
    }
}
