package com.lorretec.study

internal suspend fun LibraryViewModel.prefetchUpcomingSpeech(
    words: List<Word>,
    serverUrl: String,
    accountId: String,
    book: Book
) {
    words.forEach { word ->
        val key = SpeechKey(SpeechContext(serverUrl, accountId, book.id, word.id), word.lang, word.front, false)
        // Skip words already cached or already being requested.
        if (speechCache[key] != null || speechRequests.containsKey(key)) return@forEach
        // A failed fetch is dropped, and the remaining words still prefetch.
        runCatching {
            val audio = repository.speech(serverUrl, book, word, accountId.takeIf { book.owned }, false)
            speechCache.put(key, audio)
        }
    }
}
