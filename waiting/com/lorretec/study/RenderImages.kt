package com.lorretec.study

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import java.io.File

private suspend fun LibraryRepository.renderImages(
    wanted: List<Pair<String, CardMedia>>,
    base: String,
    owner: String,
    book: Book,
    card: Word,
    grants: Map<String, JSONObject?>
): Map<String, File?> = coroutineScope {
    // Files load concurrently, and one failure cancels the rest. Duplicate hashes keep the last
    // result.
    wanted.map { (hash, item) ->
        async { hash to media.file(base, owner, book.id, card.id, item, grants[hash]) }
    }.awaitAll().toMap()
}
