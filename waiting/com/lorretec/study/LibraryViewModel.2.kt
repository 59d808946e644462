package com.lorretec.study

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LibraryRepository(application)
    val rights = RightsCoordinator(
        viewModelScope,
        NativeRightsTransport(application, repository),
        NativeRightsJournal(application),
    )
    private val mutable = MutableStateFlow(
        LibraryUiState(server = repository.server, preferences = repository.preferences.read())
    )
    val state: StateFlow<LibraryUiState> = mutable.asStateFlow()

    private val speechCache = SpeechCache()
    private val speechRequests = ConcurrentHashMap<SpeechKey, Deferred<ByteArray>>()
    private val reviewQueue = ArrayDeque<PendingReview>()
    private var catalogueLoadedAt = 0L
    private var challengeWrite: Job? = null
    private var generation = 0
    private var lastConfirmedRevision: Int? = null
    private var pending: Job? = null
    private var recoveryQueued = false
    private var reviewDrainJob: Job? = null

    init {
        reconnect()
    }

    suspend fun speech(book: Book, card: Word, example: Boolean = false): ByteArray {
        val before = state.value
        val owner = before.account?.id
        // A guest may only use books that are not owned.
        if (owner == null && !(before.guest && !book.owned)) error("请先登录后使用在线朗读")
        if (before.offline) error("离线朗读需要设备上安装对应语言包")
        val context = SpeechContext(before.server, owner, book.id, card.id)
        val key = SpeechKey(context, card.lang, if (example) card.example else card.front, example)
        // Served from the cache first, then from an in-flight request, then from a new fetch. Each
        // caller gets its own copy, so zeroing it never touches the cached bytes.
        val audio = speechCache.get(key)?.copyOf() ?: speechRequests[key]?.let { it.await().copyOf() }
            ?: fetchSpeech(key, before, book, card, owner, example).await().copyOf()
        val now = state.value
        val currentCard = if (now.studying) now.session?.items?.firstOrNull() else now.page?.items?.getOrNull(now.index)
        val current = SpeechContext(now.server, now.account?.id, now.selected?.id, currentCard?.id)
        val text = if (example) currentCard?.example else currentCard?.front
        // The await may outlast a navigation. Audio is returned only if the server, account, book,
        // card, language and text still match what was requested.
        if (current == key.context && currentCard?.lang == card.lang && text == key.text &&
            (owner != null || now.guest)
        ) {
            return audio
        }
        // The discarded copy is zeroed before the cancellation is thrown; the cached bytes stay
        // intact.
        audio.fill(0)
        throw CancellationException("Voice context changed")
    }

    suspend fun preloadSpeech(book: Book, card: Word, example: Boolean) {
        val before = state.value
        if (
            !before.connected ||
            before.offline ||
            card.rich ||
            (book.owned && book.trackId.isBlank()) ||
            (example && card.example.isBlank())
        ) return
        val manager = getApplication<Application>().getSystemService(ConnectivityManager::class.java)
        // With no active network, the capabilities are null, and that counts as metered.
        val metered = manager.getNetworkCapabilities(manager.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true
        if (!PreferencePolicy.preload(before.preferences.audio, !metered)) return
        delay(300)
        // After the 300 ms wait, preloading yields to any speech request already in flight.
        if (speechRequests.isNotEmpty()) return
        try {
            // Only the caching side effect is wanted, so the returned copy is zeroed at once.
            speech(book, card, example).fill(0)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Preloading is best-effort; failures are ignored.
        }
    }

    fun prefetchUpcomingSpeech(book: Book, cards: List<Word>) {
        val before = state.value
        val owner = before.account?.id
        if (
            !before.connected ||
            before.offline ||
            (owner == null && !(before.guest && !book.owned)) ||
            (book.owned && book.trackId.isBlank())
        ) return
        val manager = getApplication<Application>().getSystemService(ConnectivityManager::class.java)
        val metered = manager.getNetworkCapabilities(manager.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true
        if (!PreferencePolicy.preload(before.preferences.audio, !metered)) return
        val scope = before.server
        // At most three cards are prefetched, for example the next three plain cards out of ten.
        // Rich cards and blank fronts are skipped.
        val targets = cards.filter { !it.rich && it.front.isNotBlank() }.take(3)
        if (targets.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            for (card in targets) {
                for (example in listOf(false, true)) {
                    val text = if (example) card.example else card.front
                    if (text.isBlank()) continue
                    // This gives cancellation a chance between fetches, and the state is read
                    // fresh for each one.
                    yield()
                    val now = state.value
                    val current = if (now.studying) now.session?.items?.firstOrNull() else now.page?.items?.getOrNull(now.index)
                    // The whole prefetch stops once the user leaves this card, including when the
                    // same card is rescheduled with a new token.
                    if (
                        now.server != scope ||
                        now.account?.id != owner ||
                        now.selected?.id != book.id ||
                        current?.id != card.id ||
                        current.scheduleToken != card.scheduleToken
                    ) return@launch
                    val key = SpeechKey(
                        SpeechContext(scope, owner, book.id, card.id),
                        card.lang,
                        text,
                        example,
                    )
                    try {
                        if (speechCache.get(key) == null && speechRequests[key] == null) {
                            // Fetches are awaited one at a time, so a prefetch holds at most one
                            // request.
                            fetchSpeech(key, now, book, card, owner, example).await()
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // Prefetch is best-effort; failures are ignored.
                    }
                }
            }
        }
    }

    private fun fetchSpeech(key: SpeechKey, scope: LibraryUiState, book: Book, card: Word, owner: String?, example: Boolean): Deferred<ByteArray> {
        // LAZY means the request only starts when awaited, so a deferred that loses the
        // putIfAbsent race below is never started and never sends a duplicate request.
        val created = viewModelScope.async(start = CoroutineStart.LAZY) {
            try {
                // The owner id is sent only for owned books.
                val audio = repository.speech(scope.server, book, card, owner.takeIf { book.owned }, example)
                speechCache.put(key, audio)
                audio
            } finally {
                // The entry is removed on success and on failure, so a failed key can be fetched
                // again later; a successful result is then served from the cache.
                speechRequests.remove(key)
            }
        }
        // A request already registered for the same key is reused instead of the new one.
        return speechRequests.putIfAbsent(key, created) ?: created
    }

    suspend fun render(book: Book, card: Word, answer: Boolean, typed: String): CardRender {
        check(book.owned)
        val owner = state.value.account?.id ?: throw ApiFailure(401, "请先登录")
        return repository.render(book, card, owner, answer, typed)
    }

    fun rendered(card: Word, answer: Boolean, ready: Boolean, origin: String, owner: String?, failed: Boolean = false) {
        val current = mutable.value
        val currentCard = if (current.studying) current.session?.items?.firstOrNull() else current.page?.items?.getOrNull(current.index)
        // Callbacks from a stale render are dropped unless the server, account, card, schedule
        // token and revealed side all still match.
        if (current.server != origin || current.account?.id != owner ||
            currentCard?.id != card.id || currentCard?.scheduleToken != card.scheduleToken ||
            current.revealed != answer
        ) return
        mutable.value = current.copy(rendered = ready, renderFailed = failed)
    }

    suspend fun mediaManifest(book: Book, card: Word): List<CardMedia> {
        check(book.owned)
        val owner = state.value.account?.id ?: throw ApiFailure(401, "请先登录")
        return repository.mediaManifest(book, card, owner)
    }
    suspend fun mediaFile(book: Book, card: Word, item: CardMedia): File { check(book.owned); val owner = state.value.account?.id ?: throw ApiFailure(401, "请先登录"); return repository.mediaFile(book, card, owner, item) }
}
