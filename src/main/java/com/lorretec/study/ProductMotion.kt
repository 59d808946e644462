/*
 * Decides whether animations run by combining the user's motion preference with the system
 * animator duration scale, which it follows live through a content observer. LocalProductMotion
 * carries such a flag and defaults to true.
 */
package com.lorretec.study

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.platform.LocalContext

/** Fixed motion durations shared across the product. */
object ProductMotion {
    const val press = 100
    const val reveal = 150
    const val feedback = 140
    const val page = 180
    const val exit = 100

    /** Motion is allowed only when the user preference is on and the system animator scale is finite and positive. */
    fun allowed(preference: Boolean, systemScale: Float) = preference && systemScale.isFinite() && systemScale > 0f
}

val LocalProductMotion = staticCompositionLocalOf { true }

@Composable
fun rememberProductMotion(preference: Boolean): Boolean {
    val resolver = LocalContext.current.contentResolver
    // Keyed on the resolver, so the scale is read once here and afterwards only updated by the
    // observer.
    val scale = remember(resolver) { mutableFloatStateOf(resolver.animationScale()) }
    DisposableEffect(resolver) {
        // The main-looper handler delivers onChange on the main thread, where the state is
        // written.
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) { scale.floatValue = resolver.animationScale() }
        }
        resolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, observer)
        onDispose { resolver.unregisterContentObserver(observer) }
    }
    return ProductMotion.allowed(preference, scale.floatValue)
}

/**
 * A missing setting reads as 1f and allows motion; a SecurityException reads as 0f and disables
 * it.
 */
private fun ContentResolver.animationScale() = try {
    Settings.Global.getFloat(this, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
} catch (e: SecurityException) {
    0f
}
