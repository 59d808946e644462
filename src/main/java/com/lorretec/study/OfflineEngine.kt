/*
 * Runs offline commands in a hidden WebView that hosts a bundled JavaScript engine and returns
 * each result as a JSONObject. Callers pass through a Mutex and then the main thread. A WebView is
 * built only when none exists or the package's nativeScope plus snapshotId key changes, and it is
 * polled until the page reports ready. Each command is then evaluated through offlineRun and its
 * JSON reply is unwrapped. The shared evaluation slot lets a renderer crash fail the pending call,
 * and a timeout discards the view so the next call rebuilds it.
 */
package com.lorretec.study

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class OfflineEngine(private val context: Context) {
    /**
     * Held for all of execute, so one command runs at a time and the single evaluation slot is
     * never shared by two calls.
     */
    private val lock = Mutex()
    /**
     * Key of the loaded page; an empty value forces a rebuild on the next execute.
     */
    private var snapshot = ""
    private val manifest: JSONObject =
        context.assets.open("offline/manifest.json").bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
    private var view: WebView? = null
    private var evaluation: CancellableContinuation<String>? = null

    val hash: String = manifest.getString("hash")

    suspend fun execute(pkg: JSONObject, events: JSONArray, cmd: JSONObject): JSONObject = lock.withLock {
        try {
            withContext(Dispatchers.Main) {
                require(pkg.getString("engineHash") == hash) { "离线算法版本已更新，请联网上传待同步记录后重新下载；已有记录保留" }
                // The package reaches the page only through data.json at startup, so a different
                // scope or snapshot needs a new page.
                if (view == null || snapshot != pkg.getString("nativeScope") + pkg.getString("snapshotId")) {
                    view?.destroy(); view = null
                    // engine.html is added because it is generated in memory rather than listed in
                    // the manifest.
                    val files = manifest.getJSONArray("files").let { array -> (0 until array.length()).map { array.getString(it) } }.toSet() + "engine.html"
                    val bootstrap = withContext(Dispatchers.IO) { pkg.toString().toByteArray(Charsets.UTF_8) }
                    // shouldInterceptRequest runs off the main thread, so the bytes sit in an
                    // AtomicReference; the finally below clears it, so data.json is served only
                    // during startup.
                    val data = AtomicReference<ByteArray?>(bootstrap)
                    var startupError: String? = null
                    // The page fetches the package once, then exposes offlineRun, which wraps
                    // every outcome as {ok,value} or {ok:false,error}, and sets engineReady or
                    // engineError.
                    val html = """<meta http-equiv="Content-Security-Policy" content="default-src 'none'; script-src 'self' 'unsafe-inline'; connect-src 'self'"><script src="/native-offline-bundle.js"></script><script>
                    (async function(){try { var pkg=await (await fetch('/data.json')).json();
                    window.offlineRun=function(raw){try{var i=JSON.parse(raw);return JSON.stringify({ok:true,value:LorretecOffline.offlineCommand(pkg,i.events,i.cmd)});}catch(e){return JSON.stringify({ok:false,error:e.message});}};
                    window.engineReady=true;}catch(e){window.engineError=String(e.message);}})();
                    </script>""".toByteArray(Charsets.UTF_8)
                    val next = WebView(context)
                    @Suppress("SetJavaScriptEnabled")
                    next.settings.apply { javaScriptEnabled = true; domStorageEnabled = false; allowFileAccess = false; allowContentAccess = false; cacheMode = WebSettings.LOAD_NO_CACHE; blockNetworkLoads = false; setSupportMultipleWindows(false) }
                    next.webChromeClient = object : WebChromeClient() { override fun onConsoleMessage(message: ConsoleMessage) = true }
                    next.webViewClient = object : WebViewClient() {
                        // Only the bundled engine files and the bootstrap data are served; everything else is blocked.
                        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse {
                            // A null name matches no branch below, so the request gets the 403
                            // reply.
                            val name = OfflineResourcePolicy.name(request.url.toString(), request.method, files)
                            val bootstrapData = if (name == "data.json") data.get() else null
                            return when { name == "engine.html" -> WebResourceResponse("text/html", "utf-8", ByteArrayInputStream(html))
                                bootstrapData != null -> WebResourceResponse("application/json", "utf-8", ByteArrayInputStream(bootstrapData))
                                name != null && name in files -> WebResourceResponse("text/javascript", "utf-8", next.context.assets.open("offline/$name"))
                                else -> WebResourceResponse("text/plain", "utf-8", 403, "Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0))) }
                        }
                        override fun onPageFinished(view: WebView, url: String) {}
                        // Returning true cancels any navigation away from the engine page.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true
                        // Records the error for the startup loop, fails any pending evaluate and
                        // drops the view if it is current; returning true keeps the app process
                        // alive.
                        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                            startupError = "离线计算进程已停止，请重试；本机记录保留"
                            evaluation?.takeIf { it.isActive }?.resumeWithException(IllegalStateException(startupError))
                            evaluation = null; if (this@OfflineEngine.view === view) this@OfflineEngine.view = null
                            view.destroy(); return true
                        }
                    }
                    next.loadUrl("https://engine.lorretec.invalid/engine.html")
                    try {
                        // Each pass costs two evaluate calls plus a 50 ms delay, all within a 15
                        // second budget.
                        withTimeout(15_000) {
                            while (true) {
                                if (evaluate(next, "window.engineReady === true") == "true") break
                                startupError?.let { throw IllegalStateException("离线引擎无法初始化：$it") }
                                (JSONTokener(evaluate(next, "window.engineError || ''")).nextValue() as? String)?.takeIf { it.isNotEmpty() }?.also { throw IllegalStateException("离线引擎无法初始化：$it") }
                                delay(50)
                            }
                        }
                        // Set only after readiness, so a failed startup leaves view null and the
                        // next call tries again.
                        view = next; snapshot = pkg.getString("nativeScope") + pkg.getString("snapshotId")
                    } catch (error: Exception) { next.destroy(); throw error } finally { data.set(null) }
                }
                // The payload is quoted into a JS string literal that offlineRun parses, e.g.
                // {"events":[],"cmd":{}} becomes offlineRun("{\"events\":[],\"cmd\":{}}").
                val script = withContext(Dispatchers.Default) { "offlineRun(${JSONObject.quote(JSONObject().put("events", events).put("cmd", cmd).toString())})" }
                val result = withTimeout(20_000) { evaluate(view!!, script) }
                withContext(Dispatchers.Default) {
                    // The string returned by offlineRun comes back JSON-quoted; any non-string,
                    // such as null, is treated as an incomplete reply.
                    val text = JSONTokener(result).nextValue() as? String ?: throw IllegalStateException("离线引擎返回不完整")
                    val response = JSONObject(text)
                    check(response.getBoolean("ok")) { response.optString("error", "离线计算失败，原记录保留") }
                    response.getJSONObject("value")
                }
            }
        } catch (error: TimeoutCancellationException) {
            // NonCancellable lets the teardown run even though the coroutine was cancelled by the
            // timeout; clearing snapshot forces a rebuild.
            withContext(NonCancellable + Dispatchers.Main) { evaluation = null; view?.destroy(); view = null; snapshot = "" }
            throw IllegalStateException("离线计算超时，请重试；本机资料和待上传记录保留", error)
        }
    }
    /**
     * The continuation is published so onRenderProcessGone can resume it with an exception.
     */
    private suspend fun evaluate(web: WebView, script: String): String = suspendCancellableCoroutine { continuation -> evaluation = continuation
        // The slot is cleared only if it still holds this call, and a callback after a crash has
        // already resumed the call is ignored.
        web.evaluateJavascript(script) { if (evaluation === continuation) evaluation = null; if (continuation.isActive) continuation.resume(it) } }
    /**
     * Posted to the main looper because the WebView must be used on the main thread; it does not
     * take the lock.
     */
    fun close() { Handler(Looper.getMainLooper()).post { view?.destroy(); view = null; snapshot = "" } }
}
