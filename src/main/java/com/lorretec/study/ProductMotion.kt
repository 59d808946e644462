package com.lorretec.study

/** Fixed motion durations shared across the product. */
object ProductMotion {
    /**
     * Durations are never scaled here. The system scale only switches motion on or off.
     */
    const val press = 100
    const val reveal = 150
    const val feedback = 140
    const val page = 180
    const val exit = 100

    /** Motion is allowed only when the user preference is on and the system animator scale is finite and positive. */
    fun allowed(preference: Boolean, systemScale: Float) = preference && systemScale.isFinite() && systemScale > 0f
}
