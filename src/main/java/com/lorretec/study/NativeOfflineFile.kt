package com.lorretec.study

import java.io.File

internal suspend fun NativeOffline.loadFile(item: CardMedia, base: String, owner: String): File {
    // Unavailable items fail before the store is read. A null from the store means missing or
    // damaged.
    require(item.available) { "离线资料未包含此媒体，请联网重新下载含媒体的资料" }
    return store.media(base, owner, item)
        ?: error("离线媒体缺失或损坏，请保留记录并联网重新下载")
}
