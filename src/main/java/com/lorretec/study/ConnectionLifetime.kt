/*
 * Runs block beside a watcher coroutine. However block exits, the watcher is cancelled and calls
 * disconnect, and any exception from disconnect is discarded.
 */
package com.lorretec.study

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun <T> connectionLifetime(
    disconnect: () -> Unit,
    block: suspend () -> T
): T = coroutineScope {
    // UNDISPATCHED enters the try before block starts, so the finally still runs if block returns
    // at once.
    val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } finally {
            runCatching { disconnect() }
        }
    }
    try {
        block()
    } finally {
        watcher.cancelAndJoin()
    }
}
