/*
 * Process-wide shared foreground flag, initially false, plus a coroutine Mutex.
 */
package com.lorretec.study

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex

object UploadRuntime { val foreground = AtomicBoolean(false); val lock = Mutex() }
