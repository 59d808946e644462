/*
 * Compose effect cleanup that stops observing and detaches a lifecycle observer when the effect
 * leaves composition.
 */
package com.lorretec.study

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ObserverDisposable(
    private val stopObserving: () -> Unit,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // The stop callback runs first, before the observer is removed from the lifecycle.
        stopObserving()
        lifecycle.removeObserver(observer)
    }
}
