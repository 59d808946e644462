package com.lorretec.study

/**
 * A card whose rich rendering failed may be skipped (or the round restarted) once nothing is
 * loading, in browsing and in study alike.
 */
object CardRenderPolicy {
    fun maySkip(studying: Boolean, loading: Boolean, renderFailed: Boolean): Boolean = renderFailed && !loading
}
