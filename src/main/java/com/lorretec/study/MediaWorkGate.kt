/*
 * Gates media reads so that at most one audio read and two visual reads run at once. A shared
 * counter, guarded by a mutex, lets cache clearing run only while no reads are in progress.
 */
package com.lorretec.study

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class MediaWorkGate {
    private var users = 0
    private val audio = Semaphore(1)
    private val visual = Semaphore(2)
    private val guard = Mutex()

    /** Limits concurrent media reads and counts them so [whenIdle] can refuse while reads are active. */
    suspend fun <T> run(isAudio: Boolean, block: suspend () -> T): T {
        // The count rises before waiting for a permit, so queued reads also block whenIdle.
        guard.withLock { users += 1 }
        val permit = if (isAudio) audio else visual
        try {
            permit.withPermit { return block() }
        } finally {
            // NonCancellable keeps the decrement from being skipped on cancellation, which would
            // leave whenIdle refusing forever.
            withContext(NonCancellable) {
                guard.withLock { users -= 1 }
            }
        }
    }

    suspend fun <T> whenIdle(block: suspend () -> T): T = guard.withLock {
        // The mutex is held through block, so no new read can register until clearing finishes.
        check(users == 0) { "媒体正在读取，请完成后再清理缓存" }
        block()
    }
}
