/*
 * Clamps a zoom factor to 1–4, and turns NaN or infinite values into 1.
 */
package com.lorretec.study

import kotlin.ranges.coerceIn

/** 缩放倍数限制在 1–4，非有限值回退为 1。 */
object ImagePreviewPolicy {
    fun zoom(value: Float): Float {
        if (!value.isFinite()) return 1f
        return value.coerceIn(1f, 4f)
    }
}
