package com.lorretec.study

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.Canvas
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.awaitCancellation
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Drives the real MainActivity under Robolectric: finds Compose nodes through each window's
 * semantics owner (dialogs and sheets are windows of their own) and acts on them the way a tap or
 * typing would. ui-test-junit4 is not served here.
 */
class AppDriver(server: String?) {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity

    init {
        // AndroidX keeps its first Application in a static factory, which in one test process
        // would hand later tests' view models the first test's Application (and its settings).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Endless animations (progress spinners, a popup's position polling) would keep the
        // looper busy for ever; as in Compose's own test rule they are held still.
        @OptIn(InternalComposeUiApi::class)
        WindowRecomposerPolicy.setFactory { view -> view.createLifecycleAwareWindowRecomposer(HoldInfiniteAnimations) }
        // Compose runs the main thread's coroutines through one dispatcher for the whole process.
        // Robolectric clears the main looper between tests, so a dispatch posted as the last test
        // ended is lost and that dispatcher would wait for it for ever: it is run again here.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val dispatch = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui)
        Handler(Looper.getMainLooper()).post(dispatch as Runnable)
        ui.choreographer.postFrameCallback(dispatch as Choreographer.FrameCallback)
        // Robolectric's default network reports no internet; a device on a network does.
        val manager = checkNotNull(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        manager.activeNetwork?.let { shadowOf(manager).setNetworkCapabilities(it, internet) }
        // The app's own setting, written the way the app writes it.
        if (server != null) LibraryRepository(RuntimeEnvironment.getApplication()).server = server
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        settle()
    }

    /** Runs the main looper, with the clock moving, so frames, effects and posted work happen. */
    fun settle(rounds: Int = 6) {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Without drawing, Compose would measure (and so compose lazy items) only when the
            // view system asks; tests ask here.
            roots().flatMap { it.composeRoots() }.forEach { it.measureAndLayoutForTest() }
        }
    }

    /** Waits for background work (network on other threads) until the screen satisfies [done]. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle(2)
            if (runCatching(done).getOrDefault(false)) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen shows: ${texts()}" }
            Thread.sleep(20)
        }
    }

    fun waitForText(text: String, timeoutMs: Long = 15_000) = waitFor("\"$text\"", timeoutMs) { has(text) }

    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(instance) as List<View>).toList()
            .filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }
            // Windows of activities from earlier tests can outlive them in this process; a window
            // belongs to this activity when its Compose content was made from the activity.
            .filter { root -> root.composeRoots().any { it.view.context.activity() === activity } }
    }

    private fun Context.activity(): Context? = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext?.activity()
        else -> null
    }

    private fun View.composeRoots(): List<ViewRootForTest> = when {
        this is ViewRootForTest -> listOf(this)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).composeRoots() }
        else -> emptyList()
    }

    fun nodes(): List<SemanticsNode> = roots().flatMap { it.composeRoots() }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String) = nodes().any { node -> node.texts().any { it == text } }

    fun hasPart(text: String) = texts().any { text in it }

    private fun node(text: String): SemanticsNode = nodes().lastOrNull { node -> node.texts().any { it == text } }
        ?: error("no \"$text\" on screen: ${texts()}")

    private fun SemanticsNode.clickable(): SemanticsNode? {
        var current: SemanticsNode? = this
        while (current != null) {
            if (current.config.getOrNull(SemanticsActions.OnClick) != null) return current
            current = current.parent
        }
        return null
    }

    fun enabled(text: String): Boolean {
        val target = node(text).clickable() ?: return false
        return target.config.getOrNull(SemanticsProperties.Disabled) == null
    }

    /** Scrolls the scrollable lists down (up for a negative [step]) until [text] is on screen (lazy lists compose only what shows). */
    fun scrollTo(text: String, step: Float = 400f) {
        repeat(12) {
            if (has(text)) return
            nodes().mapNotNull { it.config.getOrNull(SemanticsActions.ScrollBy) }.forEach { it.action?.invoke(0f, step) }
            settle()
        }
        check(has(text)) { "no \"$text\" after scrolling: ${texts()}" }
    }

    /** Taps the clickable node that holds [text] (or the text's nearest clickable ancestor). */
    fun click(text: String) {
        // A control may wait on work in flight (loading); a person would wait too.
        waitFor("\"$text\" to be enabled", 10_000) { has(text) && enabled(text) }
        val target = node(text).clickable() ?: error("\"$text\" is not clickable")
        check(target.config.getOrNull(SemanticsProperties.Disabled) == null) { "\"$text\" is disabled" }
        checkNotNull(target.config.getOrNull(SemanticsActions.OnClick)).action?.invoke()
        settle()
    }

    /** Types into the text field whose label or current text is [label], once it takes input. */
    fun type(label: String, value: String) {
        fun field(): SemanticsNode? {
            var target: SemanticsNode? = nodes().lastOrNull { node -> node.texts().any { it == label } }
            while (target != null && target.config.getOrNull(SemanticsActions.SetText) == null) target = target.parent
            return target
        }
        waitFor("\"$label\" to take input", 10_000) { field() != null }
        checkNotNull(field()?.config?.getOrNull(SemanticsActions.SetText)).action?.invoke(AnnotatedString(value))
        settle()
    }

    /** Answers the document picker the app started ([action]: open or create) with the place [uri] the user picks. */
    fun pick(action: String, uri: Uri) {
        waitFor("the picker") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult
        check(picker.intent.action == action) { "the app asked for ${picker.intent.action}, not $action" }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Draws every window (the activity, then dialogs and sheets over it) into one PNG. */
    fun screenshot(file: File) {
        val views = roots()
        val base = activity.window.decorView
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        views.forEach { view ->
            val params = view.layoutParams as? WindowManager.LayoutParams
            // A dialog dims what lies behind it; Robolectric places its window at the origin, so it
            // is drawn centred, as the device would.
            if (view !== base && params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(android.graphics.Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val at = IntArray(2).also(view::getLocationOnScreen)
            if (view !== base && at[0] == 0 && at[1] == 0) {
                at[0] = (base.width - view.width) / 2
                at[1] = (base.height - view.height) / 2
            }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private object HoldInfiniteAnimations : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
    }

    fun close() {
        controller.pause().stop().destroy()
        settle()
    }
}
