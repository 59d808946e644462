package com.lorretec.study

/** One media file of a card, as the media manifest lists it; side is "front" or "back". */
data class CardMedia(val hash: String, val side: String, val mime: String, val size: Long, val available: Boolean) {
    val image: Boolean get() = mime in MediaPolicy.imageTypes
    val audio: Boolean get() = mime in MediaPolicy.audioTypes
}
