/*
 * Keeps the UI in one LibraryUiState flow and updates it by copying or replacing it after
 * repository calls. Most actions go through the private run helper, which cancels the previous
 * action, stamps a generation token so only the newest action publishes its error or clears
 * loading, and turns a 401 into a signed-out state. Ratings are queued in reviewQueue, shown
 * through a predicted session and submitted in order by drainReviewQueue, with
 * lastConfirmedRevision carrying the newest confirmed revision into later writes. Challenge
 * answers and speech audio use their own jobs, and their results apply only while the context they
 * were made for is still current.
 */
package com.lorretec.study

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.util.LruCache
import androidx.compose.runtime.State
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield

/**
 * Private preferences file holding one onboarding flag per account; verifyCode writes "pending" or
 * "done" under the key built by languageOnboardingKey.
 */
fun Context.languageOnboardingPreferences(): SharedPreferences = getSharedPreferences("language_onboarding", Context.MODE_PRIVATE)

/**
 * The server is part of the key, so one account id on two servers gets two flags; server "s" and
 * owner "u" give "account:s|u".
 */
fun languageOnboardingKey(server: String, owner: String) = "account:$server|$owner"

class LibraryViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = LibraryRepository(application)
    val rights = RightsCoordinator(
        viewModelScope,
        NativeRightsTransport(application, repository),
        NativeRightsJournal(application),
    )
    /**
     * Seeded from the stored server and preferences, so the first state already shows them before
     * reconnect's run finishes.
     */
    internal val mutable = MutableStateFlow(
        LibraryUiState(server = repository.server, preferences = repository.preferences.read())
    )
    val state: StateFlow<LibraryUiState> = mutable.asStateFlow()

    /**
     * Holds finished audio; speech hands callers copies, so a caller zeroing its array leaves the
     * cached bytes intact.
     */
    internal val speechCache = SpeechCache()
    /**
     * One in-flight fetch per key; fetchSpeech registers it with putIfAbsent and removes it when
     * the fetch ends, whether it succeeds or fails.
     */
    internal val speechRequests = ConcurrentHashMap<SpeechKey, Deferred<ByteArray>>()
    /**
     * Reviews rated online but not yet confirmed; drainReviewQueue submits the head first, and
     * rate refuses a card that is already queued.
     */
    private val reviewQueue = ArrayDeque<PendingReview>()
    /**
     * elapsedRealtime of the last catalogue fetch, read by loadCatalogue's one-minute reuse
     * window.
     */
    private var catalogueLoadedAt = 0L
    /**
     * Job started by the latest retryChallenge; onCleared cancels it and waits for it before
     * closing the repository.
     */
    private var challengeWrite: Job? = null
    /**
     * Bumped by each run and by navigate, back, signIn and cancelConnection; a run whose token no
     * longer matches may not publish an error or clear loading.
     */
    private var generation = 0
    /**
     * Newest revision the server confirmed for study writes; rate, selectUnits, undoLastRate and
     * scheduleCurrentCard take the larger of it and the session revision. Null until a session
     * loads, and set back to null when the queue is dropped for a changed account or server.
     */
    private var lastConfirmedRevision: Int? = null
    /**
     * Job of the latest run; each new run cancels it. This is not the pending review, which lives
     * in the state as pending.
     */
    private var pending: Job? = null
    /**
     * Set when recoverConnection is asked for while loading; the finishing run replays it.
     */
    private var recoveryQueued = false
    /**
     * The running drainReviewQueue job; most study actions join it first so their writes see the
     * revision it confirmed.
     */
    private var reviewDrainJob: Job? = null

    internal companion object {
        const val ERROR_GENERIC = "出现了一点小问题，请稍后再试"

        const val ERROR_NETWORK = "刚才的网络断开了一下，请检查连接后再试"

        const val ERROR_SERVICE = "服务器正在忙，请稍后再试"
    }

    // Runs after every property above is set, so the job reconnect starts is not wiped by a later
    // initializer.
    init {
        reconnect()
    }

    /**
     * Returns spoken audio for a card's front or example. The bytes come from speechCache, from a
     * fetch already running for the same key, or from a new fetch. After waiting, the state is
     * read again, and the audio is returned only if the same server, owner, book, card, language
     * and text are still on screen.
     */
    suspend fun speech(book: Book, card: Word, example: Boolean = false): ByteArray {
        val before = state.value
        val owner = before.account?.id
        // Signed-out callers are allowed only in guest mode and only for a book that is not owned;
        // error throws IllegalStateException otherwise.
        if (owner == null && !(before.guest && !book.owned)) error("请先登录后使用在线朗读")
        if (before.offline) error("离线朗读需要设备上安装对应语言包")
        // The context is taken from the state before any waiting, so it describes the card the
        // request was made for.
        val context = SpeechContext(before.server, owner, book.id, card.id)
        val key = SpeechKey(context, card.lang, if (example) card.example else card.front, example)
        // Cache first, then an in-flight request, then a new fetch; every path returns a fresh
        // copy that the caller owns.
        val audio = speechCache.get(key)?.copyOf() ?: speechRequests[key]?.let { it.await().copyOf() }
            ?: fetchSpeech(key, before, book, card, owner, example).await().copyOf()
        val now = state.value
        // The card on screen is the head of the session while studying, otherwise the page item at
        // index.
        val currentCard = if (now.studying) now.session?.items?.firstOrNull() else now.page?.items?.getOrNull(now.index)
        val current = SpeechContext(now.server, now.account?.id, now.selected?.id, currentCard?.id)
        val text = if (example) currentCard?.example else currentCard?.front
        // Example: the user moves from card A to card B while A's audio loads; the card ids
        // differ, so A's audio is not returned for B.
        if (current == key.context && currentCard?.lang == card.lang && text == key.text &&
            (owner != null || now.guest)
        ) {
            return audio
        }
        // The copy is wiped before it is dropped. CancellationException is used so that callers
        // that rethrow cancellation, such as preloadSpeech, stop quietly instead of reporting an
        // error.
        audio.fill(0)
        throw CancellationException("Voice context changed")
    }

    // Online audio is given at most 5 seconds when an offline device voice for the
    // card's language is ready to take over.
    suspend fun readOnline(voiceReady: State<Boolean>, voice: State<TextToSpeech?>, book: Book, card: Word?, example: Boolean): ByteArray {
        // A null card throws IllegalStateException.
        val word = checkNotNull(card)
        val language = Locale.forLanguageTag(word.lang).language
        // Only the primary language subtag is compared, so a card tagged "en-US" matches any
        // offline English voice; voices that need the network do not count.
        val localVoicePresent = voiceReady.value && voice.value?.voices.orEmpty().any {
            !it.isNetworkConnectionRequired && it.locale.language == language
        }
        if (!localVoicePresent) return speech(book, word, example)
        // After 5000 ms withTimeoutOrNull gives null, and the ApiFailure 408 tells the caller to
        // use the device voice. The timeout cancels only this wait; a fetch already started in
        // viewModelScope keeps running and can still fill the cache.
        return withTimeoutOrNull(5_000) { speech(book, word, example) }
            ?: throw ApiFailure(408, "在线朗读准备较慢，尝试设备朗读")
    }

    /**
     * Warms speechCache for one card in the background when online, the card is not rich, an owned
     * book has a track, and the audio preference allows it on the current network.
     */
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
        // Anything but an active Wi-Fi network counts as metered, including a missing manager or
        // no active network.
        val metered = manager?.getNetworkCapabilities(manager.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true
        if (!PreferencePolicy.preload(before.preferences.audio, !metered)) return
        // After a 300 ms pause the preload is skipped if any speech request is already in flight,
        // so it does not compete with one.
        delay(300)
        if (speechRequests.isNotEmpty()) return
        try {
            // Only the cache side effect matters; the returned copy is wiped at once.
            speech(book, card, example).fill(0)
        } catch (error: CancellationException) {
            // Cancellation passes through so the caller's coroutine still stops; every other
            // failure is dropped.
            throw error
        } catch (_: Exception) {
            // Preloading is best-effort; failures are ignored.
        }
    }

    /**
     * Starts a background fetch of front and example audio for up to three upcoming cards, under
     * the same sign-in rule as speech and the same offline, track and network-preference rules as
     * preloadSpeech. Before each fetch it checks that the server, owner, book and the card on
     * screen, with its scheduleToken, are unchanged; the loop ends at the first check that fails.
     */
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
        val metered = manager?.getNetworkCapabilities(manager.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true
        if (!PreferencePolicy.preload(before.preferences.audio, !metered)) return
        val scope = before.server
        // Rich cards and blank fronts are dropped before counting, so take(3) keeps the first
        // three usable cards.
        val targets = cards.filter { !it.rich && it.front.isNotBlank() }.take(3)
        if (targets.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            for (card in targets) {
                // Front first, then example; a blank text skips only that side.
                for (example in listOf(false, true)) {
                    val text = if (example) card.example else card.front
                    if (text.isBlank()) continue
                    // yield gives other work a turn and lets a cancelled scope stop the loop
                    // between fetches.
                    yield()
                    val now = state.value
                    val current = if (now.studying) now.session?.items?.firstOrNull() else now.page?.items?.getOrNull(now.index)
                    // scheduleToken is compared too, so the same card id rescheduled with a new
                    // token stops the prefetch.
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
                        // A key already cached or in flight is skipped; awaiting each fetch runs
                        // them one after another.
                        if (speechCache.get(key) == null && speechRequests[key] == null) {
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

    /**
     * Creates the fetch lazily, so a losing duplicate is never started. putIfAbsent returns the
     * request already registered for the key, and that one is returned instead; callers start the
     * winner by awaiting it.
     */
    private fun fetchSpeech(key: SpeechKey, scope: LibraryUiState, book: Book, card: Word, owner: String?, example: Boolean): Deferred<ByteArray> {
        val created = viewModelScope.async(start = CoroutineStart.LAZY) {
            try {
                // The owner is sent only for owned books; catalogue books are fetched without it.
                val audio = repository.speech(scope.server, book, card, owner.takeIf { book.owned }, example)
                // The cache is filled before finally removes the request, so once the result
                // exists it is always in at least one of the two places.
                speechCache.put(key, audio)
                audio
            } finally {
                speechRequests.remove(key)
            }
        }
        // A request already registered for the same key is reused instead of the new one.
        return speechRequests.putIfAbsent(key, created) ?: created
    }

    /**
     * check(book.owned) throws IllegalStateException for catalogue books; a missing account throws
     * ApiFailure 401.
     */
    suspend fun render(book: Book, card: Word, answer: Boolean, typed: String): CardRender {
        check(book.owned)
        val owner = state.value.account?.id ?: throw ApiFailure(401, "请先登录")
        return repository.render(book, card, owner, answer, typed)
    }

    /**
     * Render callback for one card side. It is dropped unless the server, owner, card id,
     * scheduleToken and revealed side all still match, so a late result for an earlier card or
     * side cannot mark the current one ready or failed.
     */
    fun rendered(card: Word, answer: Boolean, ready: Boolean, origin: String, owner: String?, failed: Boolean = false) {
        val current = mutable.value
        val currentCard = if (current.studying) current.session?.items?.firstOrNull() else current.page?.items?.getOrNull(current.index)
        if (current.server != origin || current.account?.id != owner ||
            currentCard?.id != card.id || currentCard?.scheduleToken != card.scheduleToken ||
            current.revealed != answer
        ) return
        mutable.value = current.copy(renderReady = ready, renderFailed = failed)
    }

    /**
     * Same guards as render: an owned book and a signed-in account; mediaFile below follows the
     * same rule.
     */
    suspend fun mediaManifest(book: Book, card: Word): List<CardMedia> {
        check(book.owned)
        val owner = state.value.account?.id ?: throw ApiFailure(401, "请先登录")
        return repository.mediaManifest(book, card, owner)
    }
    suspend fun mediaFile(book: Book, card: Word, item: CardMedia): File { check(book.owned); val owner = state.value.account?.id ?: throw ApiFailure(401, "请先登录"); return repository.mediaFile(book, card, owner, item) }

    /**
     * Deletes this server's downloads for the signed-in account and leaves offline mode; a
     * signed-out call does nothing.
     */
    fun removeOffline() = run {
        val current = mutable.value
        val account = current.account ?: return@run
        val id = account.id
        repository.offline.remove(current.server, id)
        mutable.value = mutable.value.copy(
            notice = "已删除当前账号的离线下载，服务器记录保留",
            offline = false,
            offlineCount = 0,
            offlineBooks = emptyList()
        )
    }

    fun downloadOffline(book: Book, audio: Boolean) = run {
        val current = mutable.value
        // Thrown inside run, an ApiFailure 401 clears the session and resets the state to signed
        // out.
        val id = current.account?.id ?: throw ApiFailure(401, "请先登录")
        // Downloading needs online mode and no review or challenge answer still waiting; otherwise
        // check throws and run shows the message.
        check(!current.offline && current.pending == null && current.pendingChallenge == null) {
            "请先核对待保存记录，再联网下载"
        }
        // Each progress report replaces the notice.
        repository.offline.download(current.server, id, book.id, audio) { progress ->
            mutable.value = mutable.value.copy(notice = progress)
        }
        // offlineBooks is read back from the store after the download.
        mutable.value = mutable.value.copy(notice = "离线资料已完整下载", offlineBooks = repository.offline.ready(current.server, id))
    }

    /**
     * Switches the signed-in account into offline study, ending any session, and reloads the deck
     * overview inside the same run. Pending review or challenge answers must be settled first.
     */
    fun enterOffline() = run {
        val current = mutable.value
        val id = current.account?.id ?: throw ApiFailure(401, "请先登录")
        check(current.pending == null && current.pendingChallenge == null) { "请先处理待确认评分和挑战" }
        repository.offline.activate(current.server, id)
        mutable.value = mutable.value.copy(
            offline = true,
            destination = Destination.DECKS,
            notice = "离线学习：记录保存在这台手机，联网后上传",
            session = null,
            studying = false,
        )
        loadOwned(id)
    }

    /**
     * Uploads this account's offline records, then returns to online study and reloads the
     * overview. The upload notice is shown first; on failure it is cleared and the error is
     * rethrown for run to display.
     */
    fun syncOffline() = run {
        val current = mutable.value
        val id = current.account?.id ?: throw ApiFailure(401, "请先登录原账号")
        mutable.value = current.copy(notice = "正在核对并上传离线记录…")
        try {
            repository.offline.sync(current.server, id)
            repository.uploadIssue(id, null)
            mutable.value = mutable.value.copy(
                offline = false,
                offlineCount = 0,
                destination = Destination.DECKS,
                notice = "离线记录已核对，已返回联网学习。再次离线前请更新下载资料。",
                session = null,
                studying = false,
            )
            loadOwned(id)
        } catch (failure: Exception) {
            mutable.value = mutable.value.copy(notice = null)
            throw failure
        }
    }

    /**
     * Only a change is acted on, so repeated callbacks with the same value are ignored; a change
     * to available also starts recoverConnection.
     */
    fun networkAvailable(available: Boolean) {
        if (mutable.value.connected == available) return
        mutable.value = mutable.value.copy(connected = available)
        if (available) recoverConnection()
    }

    fun onConnectionChanged(available: Boolean) = networkAvailable(available)

    /**
     * Marks the app as background for UploadRuntime and schedules an upload only when offline
     * records are waiting.
     */
    fun background() {
        UploadRuntime.foreground.set(false)
        if (mutable.value.offlineCount > 0) UploadScheduler.schedule(getApplication())
    }

    /**
     * The scheduled upload is cancelled on return; recoverConnection, called next, can upload
     * waiting offline records itself.
     */
    fun foreground() {
        UploadRuntime.foreground.set(true)
        UploadScheduler.cancel(getApplication())
        recoverConnection()
    }

    /**
     * Restores online work after the network returns or the app comes back. A pending review for
     * the deck being studied is retried directly. Otherwise a quiet run checks the session and,
     * when no deck is selected, or when disconnected and the pending review is not for the
     * selected deck, uploads offline records and refreshes the overview.
     */
    private fun recoverConnection() {
        val snapshot = mutable.value
        // Recovery is deferred while a run is loading; run's finally replays it only when
        // connected and offline records or a pending review exist.
        if (snapshot.loading) {
            recoveryQueued = true
            return
        }
        // Nothing starts during a file transfer, while signed out, or while a note editor is open.
        if (
            snapshot.loading ||
            snapshot.transferBusy ||
            snapshot.account == null ||
            snapshot.editor != null
        ) {
            return
        }
        // Only a pending review for the selected deck during study takes this path.
        if (
            snapshot.connected &&
            snapshot.studying &&
            snapshot.pending?.deckId == snapshot.selected?.id &&
            snapshot.pending != null
        ) {
            retryPending()
            return
        }
        // Quiet, because run's own loading flag would otherwise meet the check below and stop it.
        run(quiet = true) {
            // The state is read again inside the run because it may have changed before the job
            // started.
            val latest = mutable.value
            if (
                latest.loading ||
                latest.transferBusy ||
                latest.account == null ||
                latest.editor != null
            ) {
                return@run
            }
            // This run sets loading itself; run's finally clears it only while its token is still
            // current.
            mutable.value = latest.copy(
                loading = true,
                error = "正在恢复与远端同步服务的连接…"
            )
            val owner = latest.account.id
            runCatching {
                repository.checkOnlineSession(owner)
                val fresh = mutable.value
                // With a deck open and connected, the overview refresh is skipped, and only the
                // session check and the study refresh in onSuccess run.
                if (
                    fresh.selected == null ||
                    (!fresh.connected && fresh.pending?.deckId != fresh.selected.id)
                ) {
                    // Offline records waiting for upload are sent as the background upload would.
                    if (!repository.uploadBlocked(owner) && repository.offline.count(fresh.server, owner) > 0) {
                        // Offline records are uploaded only when uploads are not blocked and at
                        // least one exists.
                        repository.offline.sync(fresh.server, owner)
                    }
                    val overview = repository.overview(owner)
                    val decks = overview.books
                    // Keeps the current deck if it is still listed, using the refreshed copy.
                    val selected = fresh.selected
                        ?.takeIf { current -> decks.any { it.id == current.id } }
                        ?.let { current -> decks.firstOrNull { it.id == current.id } }
                    applyOverview(overview)
                    mutable.value = mutable.value.copy(
                        selected = selected,
                        notice = null,
                        connected = true,
                        offline = false
                    )
                }
            }
                .onSuccess {
                    mutable.value = mutable.value.copy(
                        loading = false,
                        connected = true,
                        offline = false,
                        error = null
                    )
                    // refreshStudy starts a new run, which takes the generation over, so this
                    // run's finally leaves loading to it.
                    if (mutable.value.selected?.owned == true) refreshStudy()
                }
                .onFailure { failure ->
                    if (failure is CancellationException) throw failure
                    val authenticated = failure.isNativeAuthenticationFailure()
                    // Example: a network error with a home snapshot gives offline true and the
                    // offline-work message. A 401 without a snapshot gives the expired-session
                    // message. A 401 with a snapshot sets offline false but still shows the
                    // offline-work message.
                    mutable.value = mutable.value.copy(
                        loading = false,
                        connected = false,
                        offline = !authenticated && mutable.value.hasHomeSnapshot,
                        error = if (authenticated && !mutable.value.hasHomeSnapshot) {
                            "身份已经过期，请重新登录。"
                        } else if (mutable.value.hasHomeSnapshot) {
                            "正在离线状态下工作 — 可继续背诵已下载的内容。"
                        } else "正在等待连接恢复…"
                    )
                }
        }
    }

    /**
     * The preferences are written on the IO dispatcher before the state shows them; turning
     * autoUpload off also cancels any scheduled upload.
     */
    fun preferences(value: NativePreferences) {
        run {
            withContext(Dispatchers.IO) {
                writePreferences(value)
            }
            mutable.value = mutable.value.copy(
                preferences = value,
                notice = "偏好已保存到本机"
            )
            if (!value.autoUpload) {
                UploadScheduler.cancel(getApplication())
            }
        }
    }

    fun clearMediaCache() {
        run {
            // cacheBytes is measured again after clearing rather than set to zero.
            repository.clearCache()
            mutable.value = mutable.value.copy(
                cacheBytes = repository.cacheSize(),
                notice = "已清理媒体缓存，学习记录和离线资料保留"
            )
        }
    }

    /**
     * Runs outside run, so it neither shows loading nor cancels the current action, and a failed
     * check is ignored.
     */
    fun checkRelease() {
        viewModelScope.launch {
            runCatching { repository.release() }
                .onSuccess { release ->
                    mutable.value = mutable.value.copy(release = release)
                }
        }
    }

    /**
     * Downloads the front-side audio file for one owned card ahead of time when online, signed in,
     * and allowed by the audio preference on the current network.
     */
    suspend fun preload(book: Book, card: Word) {
        val snapshot = mutable.value
        val accountId = snapshot.account?.id ?: return
        val manager = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        // Only a Wi-Fi transport counts as unmetered; no active network counts as metered.
        val unmetered = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        if (
            snapshot.offline ||
            !PreferencePolicy.preload(snapshot.preferences.audio, unmetered)
        ) {
            return
        }
        try {
            // 只预下载不超过 2 MB 的正面音频
            val first = repository.mediaManifest(book, card, accountId)
                .firstOrNull {
                    // The size limit is 2 × 1024 × 1024 = 2,097,152 bytes; only the first matching
                    // front audio is fetched.
                    it.audio && it.side == "front" && it.available && it.size <= 2L * 1024 * 1024
                }
                ?: return
            repository.mediaFile(book, card, accountId, first)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // 预下载失败时直接忽略。
        }
    }

    /**
     * Replaces any captcha with a fresh one, which sendCode needs.
     */
    fun refreshCaptcha() {
        run {
            mutable.value = mutable.value.copy(captcha = repository.captcha())
        }
    }

    /**
     * Only an ApiFailure with status 401 counts.
     */
    private fun Throwable.isNativeAuthenticationFailure(): Boolean =
        when (this) {
            is ApiFailure -> status == 401
            else -> false
        }

    /**
     * Sends an email code using the captcha answer. The captcha is single use: it is cleared after
     * a send whether the send works or fails, so the next attempt needs refreshCaptcha.
     */
    fun sendCode(
        email: String,
        answer: String,
        ageConfirmed: Boolean,
        transferConsent: Boolean,
        resetPassword: Boolean,
    ) = run {
        val captcha = mutable.value.captcha ?: throw IllegalStateException("请先获取图形验证码")
        try {
            // The returned delay is in seconds and codeRetryAt is in elapsedRealtime milliseconds,
            // so a delay of 60 sets it 60,000 ms ahead.
            val delay = repository.sendCode(email, captcha, answer, ageConfirmed, transferConsent, resetPassword)
            mutable.value = mutable.value.copy(
                notice = if (resetPassword) "如果该邮箱已注册，请查收验证码。"
                else "验证码已发送，请查看邮箱并在这里填写",
                captcha = null,
                codeRetryAt = SystemClock.elapsedRealtime() + delay * 1000,
            )
        } catch (e: Exception) {
            // Cancellation leaves the captcha in place.
            if (e is CancellationException) throw e
            // The captcha is dropped after a failed send as well
            mutable.value = mutable.value.copy(captcha = null)
            throw e
        }
    }

    /**
     * Finishes code sign-in. The whole state is replaced with one for the new account. If a
     * password must still be set it stops there; otherwise it loads pending counts and the deck
     * overview.
     */
    fun verifyCode(
        email: String,
        code: String,
        ageConfirmed: Boolean,
        transferConsent: Boolean,
        withdrawClosure: Boolean = false,
        resetPassword: Boolean = false,
    ) = run {
        val account = repository.verifyCode(email, code, ageConfirmed, transferConsent, withdrawClosure, resetPassword)
        val languagePreferences = getApplication<Application>().languageOnboardingPreferences()
        val flowKey = languageOnboardingKey(repository.server, account.id)
        // Password resets mark the account's onboarding done; a first sign-in that needs a
        // password gets "pending" only if no flag exists, so an earlier value is kept.
        if (resetPassword) languagePreferences.edit().putString(flowKey, "done").apply()
        else if (!withdrawClosure && account.passwordSetupRequired && !languagePreferences.contains(flowKey)) {
            languagePreferences.edit().putString(flowKey, "pending").apply()
        }
        // A fresh state rather than a copy, so nothing from a previously shown account remains.
        mutable.value = LibraryUiState(
            restoring = false,
            notice = if (account.passwordSetupRequired) "邮箱已验证，请设置密码" else "登录成功",
            account = account,
            preferences = repository.preferences.read(),
            server = repository.server,
        )
        if (account.passwordSetupRequired) return@run
        mutable.value = mutable.value.copy(
            offlineCount = repository.offline.count(repository.server, account.id),
            pending = repository.pending(account.id),
            pendingChallenge = repository.pendingChallenge(account.id),
        )
        loadOwned(account.id)
    }

    /**
     * The returned account replaces the one in state before the overview loads.
     */
    fun setPassword(password: String, confirmation: String) = run {
        val account = repository.setPassword(password, confirmation)
        mutable.value = mutable.value.copy(
            account = account,
            destination = Destination.ACCOUNT,
            notice = "密码已设置",
        )
        loadOwned(account.id)
    }

    /**
     * The goal is shown only after the repository accepts it.
     */
    fun setGoal(goal: Int) = run {
        val account = mutable.value.account ?: throw ApiFailure(401, "请先登录")
        repository.setGoal(account.id, goal)
        mutable.value = mutable.value.copy(goal = goal, notice = "目标已保存，达标后仍可继续学习")
    }

    // The incorrect-only round asked for after a finished round is a fresh round of the same book
    // and mode.
    fun openChallenge(onlyIncorrect: Boolean) = openChallenge(null, mutable.value.challengeMode, onlyIncorrect)

    /**
     * Opens the challenge page. With fresh, the stored round for the book and mode is cleared
     * before the challenge is fetched for the same user, book and mode. Otherwise reload picks the
     * book and any pending answer from the repository.
     */
    fun openChallenge(book: Book?, mode: String = mutable.value.challengeMode, fresh: Boolean = false) {
        // Calls made while loading are dropped, leaving destination and mode unchanged.
        if (mutable.value.loading) return
        mutable.value = mutable.value.copy(
            destination = Destination.CHALLENGE,
            challenge = null,
            challengeBook = book ?: mutable.value.challengeBook,
            challengeMode = mode,
            error = null,
        )
        if (fresh) {
            // If the account or a book is missing, the challenge stays null and no reload
            // follows.
            run {
                val current = mutable.value
                val account = current.account ?: return@run
                val userId = account.id
                val selectedBook = current.challengeBook ?: return@run
                repository.clearRound(userId, selectedBook.id, mode)
                mutable.value = mutable.value.copy(challenge = repository.challenge(userId, selectedBook, mode))
            }
            return
        }
        reload()
    }

    /**
     * Records an answer for the current challenge question. Offline, it is stored locally. Online,
     * local feedback shows at once and the answer becomes pendingChallenge before retryChallenge
     * sends it.
     */
    fun submitChallenge(answer: String) {
        val current = mutable.value
        val account = current.account ?: return
        val userId = account.id
        val page = current.challenge ?: return
        val word = page.items.getOrNull(page.index) ?: return
        // No answer is taken while loading, while another answer is still waiting, after the
        // question is saved, or when blank.
        if (current.loading || current.pendingChallenge != null || page.saved || answer.isBlank()) return
        // The answer is cut to 800 characters and given a random request id, which retries reuse
        // and which sameRequest and lastRequestId compare.
        val pendingChallenge = PendingChallenge(
            current.server,
            userId,
            page.deckId,
            word.id,
            word.mode,
            word.token,
            answer.take(800),
            UUID.randomUUID().toString(),
        )
        if (current.offline) {
            // Offline answers are stored locally; the page and the pending count come from the local store.
            run {
                val (_, offlinePage) = repository.offline.challengeAnswer(current.server, userId, pendingChallenge, page)
                mutable.value = mutable.value.copy(
                    notice = null,
                    offlineCount = repository.offline.count(current.server, userId),
                    challenge = offlinePage,
                )
            }
            return
        }
        // Feedback comes from LearningPolicy.correct before the server replies.
        mutable.value = current.copy(
            challenge = page.copy(feedback = LearningPolicy.correct(answer, word.answer)),
            pendingChallenge = pendingChallenge,
        )
        retryChallenge()
    }

    /**
     * Sends pendingChallenge and merges the reply into the page on screen. It returns if an answer
     * is already saving or the answer belongs to another server or owner. State changes apply only
     * while sameRequest holds, so a sign-out or a new answer during the request is not
     * overwritten.
     */
    fun retryChallenge(cancel: Boolean = false) {
        val state = mutable.value
        val me = state.account?.id ?: return
        val pending = state.pendingChallenge ?: return
        if (state.challengeSaving || pending.server != state.server || pending.owner != me) return
        mutable.value = state.copy(
            challengeSaving = true,
            challengeSaveError = null
        )
        challengeWrite = viewModelScope.launch {
            try {
                val receipt = repository.submitChallenge(pending, cancel)
                val live = mutable.value.challenge
                // The live page is reused only if it is still this request's deck and mode;
                // otherwise the round is reloaded from the repository.
                val synced = if (
                    live != null &&
                    pending.sameRequest(me) &&
                    live.deckId == pending.deckId &&
                    live.mode == pending.mode
                ) {
                    live
                } else {
                    repository.challengeRound(
                        pending.server,
                        me,
                        pending.deckId,
                        pending.mode
                    )
                }
                // -1 when the answered card with its token is no longer in the page.
                val originalIndex = synced?.originalIndex(pending) ?: -1
                val next = if (synced != null && originalIndex >= 0) {
                    // lastRequestId prevents counting twice: a retry of a request the page already
                    // recorded adds 0.
                    val correctDelta = if (
                        !receipt.cancelled &&
                        receipt.correct &&
                        synced.lastRequestId != pending.requestId
                    ) 1 else 0
                    // Example: synced.index 4 and originalIndex 3 means the server already moved
                    // on, so index stays 4 with no feedback.
                    val serverAdvanced = synced.index > originalIndex && !receipt.cancelled
                    val nextIndex = if (serverAdvanced) synced.index else originalIndex
                    val feedback = if (!serverAdvanced && !receipt.cancelled) receipt.correct else null
                    // When the server has not advanced, feedback shows the result and saved
                    // becomes true, which lets nextChallenge go on.
                    synced.copy(
                        index = nextIndex,
                        correctCount = synced.correctCount + correctDelta,
                        feedback = feedback,
                        lastRequestId = pending.requestId,
                        // The answered question counts as saved; nextChallenge waits for it.
                        saved = feedback != null
                    )
                } else {
                    null
                }
                // completeChallenge gets null when the answered card was not found.
                repository.completeChallenge(pending, next)
                if (pending.sameRequest(me)) {
                    val current = mutable.value
                    val currentChallenge = current.challenge
                    // Example: next.index is 3 but the user already moved to 4 while saving; the
                    // page keeps index 4 with no feedback and unsaved, and the round is then saved
                    // at index 4.
                    var currentSame = false
                    // The screen may already have moved past the saved question while the answer was syncing.
                    val committedNext = if (
                        next != null &&
                        !receipt.cancelled &&
                        currentChallenge != null &&
                        currentChallenge.deckId == pending.deckId &&
                        currentChallenge.mode == pending.mode &&
                        currentChallenge.index > next.index
                    ) {
                        currentSame = true
                        next.copy(
                            index = currentChallenge.index,
                            feedback = null,
                            saved = false
                        )
                    } else {
                        next
                    }
                    mutable.value = current.copy(
                        notice = null,
                        challenge = committedNext,
                        pendingChallenge = null,
                        challengeSaving = false,
                        challengeSaveError = null
                    )
                    // The answer's own server is passed, so the round is saved where it was
                    // answered.
                    if (currentSame && committedNext != null) {
                        repository.saveRound(me, committedNext, pending.server)
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (pending.sameRequest(me)) {
                    val current = mutable.value
                    val currentChallenge = current.challenge
                    val target = currentChallenge?.takeIf {
                        it.deckId == pending.deckId && it.mode == pending.mode
                    }
                    val targetIndex = target?.originalIndex(pending) ?: -1
                    // On failure the page goes back to the answered question with local feedback
                    // so the user can retry; an answer for item 3 moves index 5 back to 3.
                    val postedAnswer = if (currentChallenge != null && targetIndex >= 0) {
                        currentChallenge.copy(
                            index = targetIndex,
                            feedback = LearningPolicy.correct(
                                pending.answer,
                                currentChallenge.items[targetIndex].answer
                            )
                        )
                    } else {
                        currentChallenge
                    }
                    mutable.value = current.copy(
                        challenge = postedAnswer,
                        challengeSaveError = error.message ?: "这次答案还没同步，请重试。"
                    )
                }
            } finally {
                // Only the current request clears challengeSaving; a stale job leaves a newer
                // save's flag alone.
                if (pending.sameRequest(me)) {
                    mutable.value = mutable.value.copy(challengeSaving = false)
                }
            }
        }
    }

    /**
     * Moves to the next question after feedback. While an answer is saving, the index advances on
     * screen only and retryChallenge keeps it later; otherwise the question must be saved, and the
     * round is saved before moving.
     */
    fun nextChallenge() {
        val state = mutable.value
        val challenge = state.challenge ?: return
        if (state.loading || challenge.feedback == null) return
        val next = challenge.copy(
            index = challenge.index + 1,
            feedback = null,
            saved = false
        )
        if (state.pendingChallenge != null) {
            // index == items.size, past the last question, can only be reached through the saved
            // path below.
            if (state.challengeSaving && next.index < challenge.items.size) {
                mutable.value = state.copy(challenge = next)
            }
            return
        }
        if (!challenge.saved) return
        // Quiet, so no loading indicator; the owner comes from the state captured above.
        run(true) {
            val owner = checkNotNull(state.account).id
            repository.saveRound(owner, next)
            mutable.value = mutable.value.copy(
                notice = null,
                challenge = next,
            )
        }
    }

    // True while the state still belongs to this server, owner and pending request.
    private fun PendingChallenge.sameRequest(owner: String): Boolean {
        val state = mutable.value
        return state.server == server &&
            state.account?.id == owner &&
            state.pendingChallenge?.requestId == requestId
    }

    /**
     * The token must match too, so a card reissued with a new token is not taken for the answered
     * one.
     */
    private fun ChallengePage.originalIndex(challenge: PendingChallenge): Int =
        items.indexOfFirst { it.id == challenge.cardId && it.token == challenge.token }

    /**
     * Reopens an import draft left from before; returns false when signed out or when none is
     * stored.
     */
    fun resumeImport(): Boolean {
        val s: LibraryUiState = state.value
        val ownerId: String = s.account?.id ?: return false
        val saved: ImportPreview = repository.pendingImport(ownerId) ?: return false
        mutable.value = s.copy(importPreview = saved, error = null)
        return true
    }

    /**
     * Uploads an APKG for a preview. While the upload runs transferBusy is set, so run, navigate,
     * back and open return early until finally clears it. Progress is shown in whole KB: 1,536,000
     * bytes sent reads 1500 KB.
     */
    fun importApkg(uri: Uri, persist: Boolean = false) {
        run {
            val s: LibraryUiState = state.value
            // A file opened from another app (persist) also returns to the deck list and clears
            // the selected book.
            val base: LibraryUiState = if (persist) {
                s.copy(
                    destination = Destination.DECKS, selected = null, error = null,
                )
            } else s
            val ownerId: String = base.account?.id ?: throw ApiFailure(401, "请先登录")
            // Offline or disconnected calls fail with a message shown by run.
            if (base.offline || !base.connected) throw IllegalStateException("请联网后导入牌组")
            check(base.pending == null) { "请先确认上一条评分，再导入牌组" }
            val saved: ImportPreview? = repository.pendingImport(ownerId)
            // A stored draft is shown instead of uploading again.
            if (saved != null) {
                // 已有未提交的导入草稿：直接展示它，不再重新上传
                mutable.value = base.copy(importPreview = saved)
                return@run
            }
            mutable.value = base.copy(
                transferBusy = true, transferMessage = "正在上传 APKG…", importPreview = null,
            )
            try {
                val preview = repository.transfer.preview(base.server, ownerId, uri) { sent ->
                    mutable.value = mutable.value.copy(transferMessage = "已上传 ${sent / 1024} KB · 随后解析牌组")
                }
                mutable.value = mutable.value.copy(transferMessage = null, importPreview = preview)
            } catch (error: Exception) {
                mutable.value = mutable.value.copy(transferMessage = null)
                throw error
            } finally {
                mutable.value = mutable.value.copy(transferBusy = false)
            }
        }
    }

    /**
     * Closes the import view and is ignored during a transfer. A draft with a chosen mode stays
     * stored, so resumeImport can bring it back.
     */
    fun dismissImport() {
        val s: LibraryUiState = state.value
        if (s.transferBusy) return // 传输进行中不可关闭
        if (s.importPreview?.mode == null) {
            // 尚未选定导入方式的草稿连同本地记录一起丢弃
            s.account?.id?.let { repository.clearImport(it) }
        }
        mutable.value = state.value.copy(transferMessage = null, importPreview = null, error = null)
    }

    /**
     * Commits the shown draft. The mode is stored with the draft before committing, so the stored
     * draft keeps the chosen mode if the commit fails. An expired preview is removed both locally
     * and from view.
     */
    fun commitImport(mode: String) {
        run {
            val s: LibraryUiState = state.value
            val preview: ImportPreview = s.importPreview ?: return@run
            check(s.pending == null) { "请先确认上一条评分，再提交导入" }
            // A draft from another server or account is refused with IllegalStateException.
            check(s.server == preview.base && s.account?.id == preview.owner)
            // 已记录的导入方式优先于本次传入的
            val saving: ImportPreview = preview.copy(mode = preview.mode ?: mode)
            mutable.value = s.copy(
                importPreview = saving, transferBusy = true, transferMessage = "正在保存卡片与媒体，请稍候…",
            )
            try {
                repository.saveImport(saving)
                val result: ImportCommitSummary = repository.commitImport(preview, saving.mode ?: mode)
                repository.clearImport(preview.owner)
                // Example: added 10, skipped 2 and migrated 0 leave out the migration part.
                val msg: String = "导入完成：新增 ${result.added} 张、跳过重复 ${result.skipped} 张" +
                    (if (result.migrated > 0) "、迁移进度 ${result.migrated} 张" else "") + "。"
                mutable.value = state.value.copy(
                    destination = Destination.DECKS, notice = msg, error = null,
                    transferMessage = msg, importPreview = null,
                )
                loadOwned(preview.owner)
            } catch (error: ApiFailure) {
                if (error.code == "IMPORT_PREVIEW_EXPIRED") {
                    repository.clearImport(preview.owner)
                    mutable.value = state.value.copy(importPreview = null)
                }
                mutable.value = state.value.copy(transferMessage = null)
                throw error
            } catch (error: Exception) {
                mutable.value = state.value.copy(transferMessage = null)
                throw error
            } finally {
                // transferBusy is cleared on every path.
                mutable.value = state.value.copy(transferBusy = false)
            }
        }
    }

    /**
     * Ignored while loading; updateEditor makes the same call.
     */
    fun editNote(value: NoteEditor) {
        if (mutable.value.loading) return
        mutable.value = mutable.value.copy(editor = value)
    }

    fun updateEditor(value: NoteEditor) = editNote(value)

    /**
     * Also ignored while loading.
     */
    fun closeNote() {
        if (mutable.value.loading) return
        mutable.value = mutable.value.copy(editor = null, error = null)
    }

    override fun onCleared() {
        // The jobs are copied into locals so the launched coroutine waits for exactly these two.
        val pending = this.pending
        val challengeWrite = this.challengeWrite
        pending?.cancel()
        challengeWrite?.cancel()
        // The view model scope is gone, so wait for the cancelled jobs on a scope of its own, then
        // close the repository.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            closeAfterWork(pending, challengeWrite)
        }
        super.onCleared()
    }

    /**
     * Builds a recovery file from this account's offline store for the current server; a
     * signed-out call throws in checkNotNull.
     */
    fun prepareRecovery() {
        run {
            val value = mutable.value
            mutable.value = mutable.value.copy(
                recoveryFile = repository.offline.recovery(value.server, checkNotNull(value.account).id),
            )
        }
    }

    fun saveRecovery(uri: Uri) {
        run {
            // The temporary file is deleted only after the copy to uri succeeds.
            val file = mutable.value.recoveryFile ?: return@run
            repository.transfer.save(file, uri)
            file.delete()
            mutable.value = mutable.value.copy(
                notice = "待上传记录备份已保存，原记录仍保留",
                recoveryFile = null,
            )
        }
    }

    /**
     * Builds an APKG for saving later. A previous export file is deleted first; the selected
     * book's id is passed only when that book is owned, otherwise null.
     */
    fun exportApkg() {
        run {
            val value = mutable.value
            val accountId = value.account?.id ?: throw ApiFailure(401, "请先登录")
            check(value.pending == null) { "请先确认上一条评分，再导出最新进度" }
            mutable.value = value.copy(transferBusy = true, transferMessage = "正在生成 APKG…")
            try {
                value.exportFile?.delete()
                val file = repository.transfer.export(
                    value.server,
                    accountId,
                    value.selected?.takeIf { it.owned }?.id,
                ) { bytes ->
                    mutable.value = mutable.value.copy(transferMessage = "已下载 ${bytes / 1024} KB")
                }
                mutable.value = mutable.value.copy(
                    transferMessage = "APKG 已准备好，请选择保存位置",
                    exportFile = file,
                )
            } catch (e: Exception) {
                mutable.value = mutable.value.copy(transferMessage = null)
                throw e
            } finally {
                // transferBusy is cleared on both success and failure.
                mutable.value = mutable.value.copy(transferBusy = false)
            }
        }
    }

    /**
     * Copies the export to uri and deletes it; transferBusy is held during the copy.
     */
    fun saveApkg(uri: Uri) {
        run {
            val value = mutable.value
            val file = value.exportFile ?: return@run
            mutable.value = value.copy(transferBusy = true, transferMessage = "正在保存 APKG…")
            try {
                repository.transfer.save(file, uri)
                file.delete()
                mutable.value = mutable.value.copy(
                    notice = "APKG 已保存到所选位置",
                    transferMessage = "APKG 已保存到所选位置",
                    exportFile = null,
                )
            } catch (e: Exception) {
                mutable.value = mutable.value.copy(transferMessage = null)
                throw e
            } finally {
                mutable.value = mutable.value.copy(transferBusy = false)
            }
        }
    }

    /**
     * Opens the note editor for the card on screen. Editing requires online mode and nothing
     * waiting: no pending review or challenge answer and no offline records.
     */
    fun openNote() = run {
        val ui = mutable.value
        check(!ui.offline && ui.pending == null && ui.pendingChallenge == null && ui.offlineCount == 0) {
            "请先联网并确认待上传记录，再修改笔记"
        }
        val book = ui.selected ?: return@run
        val page = ui.page ?: return@run
        // An out-of-range index returns without opening anything.
        val card = page.items.getOrNull(ui.index) ?: return@run
        mutable.value = mutable.value.copy(editor = repository.note(book, card, checkNotNull(ui.account).id))
    }

    /**
     * Asks the repository for the change's impact without saving (false) and stores it on the
     * editor.
     */
    fun previewNote() = run {
        val editor = mutable.value.editor ?: return@run
        val impact = repository.schema(editor, checkNotNull(mutable.value.account).id, false)
        mutable.value = mutable.value.copy(editor = editor.copy(impact = impact))
    }

    /**
     * Saving needs an impact from previewNote, then writes with true and reopens the book so its
     * page reloads.
     */
    fun saveNote() = run {
        val ui = mutable.value
        val editor = ui.editor ?: return@run
        check(editor.impact != null)
        repository.schema(editor, checkNotNull(ui.account).id, true)
        mutable.value = mutable.value.copy(editor = null, notice = "笔记结构已保存")
        ui.selected?.let(::open)
    }

    /** 按关键词筛选当前书的单词页，不改变复习安排。 */
    fun filtered(query: String) = run {
        val ui = mutable.value
        check(!ui.offline); val book = ui.selected ?: return@run
        // filterQuery is set before the fetch, so retry repeats the filter even if this fetch
        // fails.
        mutable.value = mutable.value.copy(filterQuery = query)
        val owner = checkNotNull(ui.account).id
        mutable.value = mutable.value.copy(
            notice = "筛选浏览最多100张，不改变复习安排",
            revealed = false,
            page = repository.filtered(book, owner, query),
            index = 0,
        )
    }

    /**
     * Runs an action as the single current job. Each call takes a new generation token and cancels
     * the previous job, and errors and the final loading reset are applied only by the job whose
     * token is still current. Example: run A gets 5, then run B gets 6; if A fails afterwards, its
     * error is not shown.
     */
    private fun run(
        quiet: Boolean = false,
        loadingDestination: Boolean = false,
        block: suspend () -> Unit,
    ) {
        // During a transfer the call is dropped without any state change.
        if (mutable.value.transferBusy) return
        val token = ++generation
        // Cancelling stops the old job only at its next suspension point; its finally still runs.
        pending?.cancel()
        pending = viewModelScope.launch {
            // notice and error are cleared as each action starts; quiet keeps the loading flag
            // off.
            mutable.value = mutable.value.copy(
                notice = null,
                loadingDestination = loadingDestination,
                loading = !quiet,
                error = null,
            )
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only the most recent run may publish its failure.
                if (token == generation) {
                    if (error is ApiFailure && error.status == 401) {
                        // The session was rejected: drop it and start over signed out.
                        repository.clearClosedAccountSession()
                        mutable.value = LibraryUiState(
                            server = repository.server,
                            preferences = repository.preferences.read(),
                            error = error.message,
                        )
                    } else {
                    // closureCanWithdraw is true only for ApiFailure code ACCOUNT_CLOSURE_PENDING
                    // and false for any other error.
                    mutable.value = mutable.value.copy(
                        closureCanWithdraw = error is ApiFailure && error.code == "ACCOUNT_CLOSURE_PENDING",
                        error = error.message ?: "暂时无法连接，请重试",
                    )
                    }
                }
            } finally {
                // A cancelled older run reaches here after the counter has moved on. This check
                // keeps it from clearing the newer run's busy state. The first run to settle also
                // ends the restoring phase.
                if (generation == token) {
                    mutable.value = mutable.value.copy(
                        restoring = false,
                        loadingDestination = false,
                        loading = false,
                    )
                    if (recoveryQueued) {
                        recoveryQueued = false
                        // The flag is cleared even when no recovery follows.
                        if (mutable.value.connected && (mutable.value.offlineCount > 0 || mutable.value.pending != null)) {
                            recoverConnection()
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores the stored account at start and after a server change. guest stays only while no
     * account is stored; the overview and pending counts load only for an account with its
     * password set; the catalogue loads for guests or on the library page.
     */
    fun reconnect() = run {
        val account = repository.account()
        mutable.value = mutable.value.copy(
            account = account,
            guest = account == null && mutable.value.guest,
            offline = repository.offlineActive,
        )
        if (account != null && !account.passwordSetupRequired) {
            mutable.value = mutable.value.copy(
                offlineCount = repository.offline.count(repository.server, account.id),
                pending = repository.pending(account.id),
                pendingChallenge = repository.pendingChallenge(account.id),
            )
            loadOwned(account.id)
        }
        if (mutable.value.guest || mutable.value.destination == Destination.LIBRARY) loadCatalogue(false)
    }

    /**
     * Signs in or registers. A result that carries a notice ends the action there; otherwise the
     * state is replaced for the returned account, and the data loads unless a password must still
     * be set.
     */
    fun authenticate(
        email: String,
        password: String,
        register: Boolean,
        ageConfirmed: Boolean,
        transferConsent: Boolean,
        withdrawClosure: Boolean,
    ) {
        run {
            val result = repository.login(
                email,
                password,
                register,
                ageConfirmed,
                transferConsent,
                withdrawClosure,
            )

            result.notice?.let { notice ->
                mutable.value = mutable.value.copy(notice = notice)
                return@run
            }

            // A result with neither notice nor account fails here with IllegalStateException.
            val account = checkNotNull(result.account) { "登录结果尚未确认，请重试" }
            mutable.value = LibraryUiState(
                server = repository.server,
                preferences = repository.preferences.read(),
                account = account,
                restoring = false,
            )
            if (!account.passwordSetupRequired) {
                // supervisorScope keeps a failing remote fetch from cancelling the cached
                // overview and pending counts; the failure is still rethrown.
                supervisorScope {
                    authenticateAndLoad(account, this)
                }
            }
        }
    }

    /**
     * Saves the profile; the result and onSaved apply only if the same account and server are
     * still current when the save returns.
     */
    fun saveProfile(profile: PersonalProfile, onSaved: () -> Unit = {}) {
        run {
            val current = mutable.value
            val account = current.account ?: return@run
            val accountId = account.id
            check(!current.offline) { "请联网后保存个人资料。" }
            val savedProfile = repository.saveProfile(accountId, profile)
            if (mutable.value.account?.id == accountId && mutable.value.server == current.server) {
                mutable.value = mutable.value.copy(
                    profile = savedProfile,
                    notice = "个人资料已保存",
                )
                // onSaved runs only after the state shows the saved profile.
                onSaved()
            }
        }
    }

    fun setTransferConsent(granted: Boolean) {
        run {
            val account = mutable.value.account ?: return@run
            // The value the repository returns, not the requested one, goes into the account.
            val saved = repository.setTransferConsent(granted)
            if (mutable.value.account?.id == account.id) {
                mutable.value = mutable.value.copy(
                    account = account.copy(transferConsent = saved),
                    notice = if (saved) "已同意，可同步学习进度。" else "已撤回同意，云同步已停止。",
                )
            }
        }
    }

    /**
     * Always signs out locally; a failed server logout changes only the notice.
     */
    fun logout() {
        run {
            val offline = try {
                repository.logout()
                false
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                true
            }
            mutable.value = LibraryUiState(
                server = repository.server,
                preferences = repository.preferences.read(),
                notice = if (offline) {
                    "本机已退出。网络暂不可用，服务器会话将在到期后失效。"
                } else {
                    "已退出登录"
                },
                restoring = false,
            )
        }
    }

    /**
     * Enters guest browsing and reloads the library with a forced catalogue fetch.
     */
    fun enterGuest() {
        mutable.value = mutable.value.copy(guest = true, destination = Destination.LIBRARY)
        reload()
    }

    /**
     * Abandons the current action without run: the generation bump keeps the cancelled job from
     * publishing, and the state resets to signed out.
     */
    fun cancelConnection() {
        generation++
        pending?.cancel()
        mutable.value = LibraryUiState(
            server = repository.server,
            preferences = repository.preferences.read(),
            notice = "连接暂未完成，本机登录凭据保留，可以重试连接",
            restoring = false,
        )
    }

    /**
     * Clears the closed account's session and shows the signed-out state.
     */
    fun closureSubmitted() {
        run {
            repository.clearClosedAccountSession()
            mutable.value = LibraryUiState(
                server = repository.server,
                preferences = repository.preferences.read(),
                notice = "已提交注销申请，账号正在注销。",
                restoring = false,
            )
        }
    }

    /**
     * Shows the sign-in form by replacing the state; ignored during a transfer.
     */
    fun signIn() {
        if (mutable.value.transferBusy) return
        generation++
        pending?.cancel()
        mutable.value = LibraryUiState(
            server = repository.server,
            preferences = repository.preferences.read(),
            restoring = false,
        )
    }

    /**
     * Switches page and cancels the current action. The reload is quiet when the page already has
     * data; LIBRARY with books loaded reloads quietly and, within a minute of the last fetch,
     * reuses the catalogue.
     */
    fun navigate(destination: Destination) {
        if (mutable.value.transferBusy) return
        generation++
        pending?.cancel()
        // Per-page errors are cleared on every move.
        mutable.value = mutable.value.copy(
            destination = destination,
            error = null,
        )
        val value = mutable.value
        // Reload quietly when the page already has data to show.
        val quiet = when (destination) {
            Destination.DECKS -> value.hasHomeSnapshot
            Destination.LIBRARY -> value.books.isNotEmpty()
            Destination.ACCOUNT -> value.stats != null
            Destination.STATS,
            Destination.JOURNEY -> value.stats != null
            else -> false
        }
        reloadPage(quiet = quiet)
    }

    fun navigatePreferences(toolsOnly: Boolean) {
        mutable.value = mutable.value.copy(
            preferenceToolsOnly = toolsOnly,
        )
        navigate(Destination.PREFERENCES)
    }

    fun reload() = reloadPage(quiet = false)

    /**
     * Loads the data for the current destination inside a run with loadingDestination set; for the
     * library, a non-quiet reload forces a fresh catalogue fetch.
     */
    private fun reloadPage(quiet: Boolean = true) = run(quiet, loadingDestination = true) {
        val current = mutable.value
        when (current.destination) {
            Destination.LIBRARY -> loadCatalogue(force = !quiet)
            // Skipped while an answer is saving, so the page is not replaced under retryChallenge.
            Destination.CHALLENGE -> if (!current.challengeSaving) {
                val pendingAttempt = repository.pendingChallenge(current.account?.id ?: return@run)
                // Book choice: the pending answer's deck, else the saved challenge book if still
                // owned, else the first owned book; with none the run ends.
                mutable.value = mutable.value.copy(pendingChallenge = pendingAttempt)
                // Books are picked from the state read before the request.
                val book = pendingAttempt?.let { pending -> current.ownedBooks.firstOrNull { it.id == pending.deckId } }
                    ?: current.challengeBook?.takeIf { saved -> current.ownedBooks.any { it.id == saved.id } }
                    ?: current.ownedBooks.firstOrNull()
                    ?: return@run
                // The pending answer's mode wins over challengeMode, so a waiting answer reopens
                // in its own round.
                val mode = pendingAttempt?.mode ?: current.challengeMode
                val snapshot = repository.challenge(current.account?.id ?: return@run, book, mode)
                mutable.value = mutable.value.copy(challenge = snapshot, challengeBook = book, challengeMode = mode)
            }
            Destination.DECKS -> current.account?.let { account ->
                mutable.value = mutable.value.copy(pending = repository.pending(account.id))
                loadOwned(account.id)
            }
            Destination.STATS -> current.account?.let { account ->
                mutable.value = mutable.value.copy(stats = repository.statistics(account.id))
            }
            Destination.JOURNEY -> current.account?.let { account ->
                mutable.value = mutable.value.copy(stats = repository.statistics(account.id))
            }
            // Statistics are skipped while a password still has to be set.
            Destination.ACCOUNT -> current.account?.takeUnless { it.passwordSetupRequired }?.let { account ->
                mutable.value = mutable.value.copy(stats = repository.statistics(account.id))
            }
            // Signed out, uploadIssue is null, offlineCount is 0 and offlineBooks is empty.
            Destination.PREFERENCES -> mutable.value = mutable.value.copy(
                cacheBytes = repository.cacheSize(),
                uploadIssue = current.account?.let { repository.uploadIssue(it.id) },
                offlineCount = current.account?.let { repository.offline.count(current.server, it.id) } ?: 0,
                offlineBooks = current.account?.let { repository.offline.ready(current.server, it.id) }.orEmpty(),
            )
        }
    }

    /**
     * Fetches the book catalogue. A list fetched under a minute ago is kept unless forced; with
     * nothing shown yet, cached books appear first, and the network list replaces them only if it
     * differs.
     */
    private suspend fun loadCatalogue(force: Boolean = false) {
        val current = mutable.value
        val now = SystemClock.elapsedRealtime()
        // A catalogue fetched within the last minute is reused unless a reload is forced.
        if (!force && current.books.isNotEmpty() && now - catalogueLoadedAt < 60_000L) {
            return
        }
        if (current.books.isEmpty()) {
            // guestReading is built only for guests, using the guest flag read at the start.
            repository.cachedBooks()?.takeIf { it.isNotEmpty() }?.let { books ->
                mutable.value = mutable.value.copy(
                    books = books,
                    guestReading = if (current.guest) repository.guestReading(books) else emptyList(),
                )
            }
        }
        val books = repository.books()
        // Stamped after the fetch returns; a failed fetch leaves the old time.
        catalogueLoadedAt = SystemClock.elapsedRealtime()
        if (books != mutable.value.books) {
            mutable.value = mutable.value.copy(
                books = books,
                guestReading = if (current.guest) repository.guestReading(books) else emptyList()
            )
        }
    }

    private suspend fun loadOwned(uid: String) {
        applyOverview(repository.overview(uid))
    }

    /**
     * Publishes a deck overview and marks the home snapshot present, which navigate and back use
     * to choose a quiet reload; a null profile keeps the one already shown.
     */
    internal fun applyOverview(overview: DeckOverview) {
        val current = mutable.value
        mutable.value = current.copy(
            hasHomeSnapshot = true,
            ownedBooks = overview.books,
            profile = overview.profile ?: mutable.value.profile,
            today = overview.today,
            goal = overview.goal,
            resumeBookId = mutable.value.account?.let { repository.resumeBook(it.id) }
        )
    }

    /**
     * The repository returns the updated overview, which is applied before the notice.
     */
    fun join(book: Book) {
        run {
            val uid = mutable.value.account?.id ?: throw ApiFailure(401, "请先登录后加入词书")
            applyOverview(repository.join(book, uid))
            mutable.value = mutable.value.copy(notice = "已加入我的卡片，可以开始学习")
        }
    }

    /**
     * Changes the server address. The address is read back after setting, so the state gets the
     * value the repository kept; any failure only shows its message.
     */
    fun setServer(value: String) {
        if (mutable.value.transferBusy) return
        try {
            repository.server = value
            val normal = repository.server
            val preferences = repository.preferences.read()
            mutable.value = LibraryUiState(server = normal, preferences = preferences)
            reconnect()
        } catch (error: Exception) {
            mutable.value = mutable.value.copy(error = error.message ?: "地址不正确")
        }
    }

    // The address is checked and stored by setServer, which always replaces the current server.
    fun validateServer(address: String, replace: Boolean) {
        // With replace false nothing happens.
        if (replace) setServer(address)
    }

    fun clearAuthenticationError() {
        if (mutable.value.error != null) {
            mutable.value = mutable.value.copy(error = null)
        }
    }

    /**
     * The owned copy wins over the catalogue copy of the same id.
     */
    private fun ownedOrListed(id: String): Book? =
        mutable.value.ownedBooks.firstOrNull { it.id == id } ?: mutable.value.books.firstOrNull { it.id == id }

    fun selectBook(id: String) {
        ownedOrListed(id)?.let(::open)
    }

    fun startReview(id: String) {
        ownedOrListed(id)?.let(::startStudy)
    }

    fun startWriteReview(id: String) {
        ownedOrListed(id)?.let { openChallenge(it) }
    }

    /**
     * Opens a book for browsing at its saved position, or starts study when offline. Pages hold 20
     * cards: position 45 opens page 3 at index 5.
     */
    fun open(book: Book) {
        if (mutable.value.transferBusy) return
        if (mutable.value.offline) {
            startStudy(book)
            return
        }
        val position = repository.position(book, mutable.value.account?.id)
        mutable.value = mutable.value.copy(
            error = null,
            selected = book,
            filterQuery = null,
            renderReady = false,
            renderFailed = false,
            page = null,
            index = 0,
            revealed = false
        )
        loadPage(position / 20 + 1, position % 20)
    }

    /**
     * The index is clamped into the page; an empty page gives 0.
     */
    fun loadPage(number: Int, index: Int = 0) {
        run {
            val book = mutable.value.selected ?: return@run
            val page = repository.page(book, number, mutable.value.account?.id)
            mutable.value = mutable.value.copy(
                page = page,
                index = index.coerceIn(0, (page.items.size - 1).coerceAtLeast(0)),
                revealed = false,
                renderReady = false,
                renderFailed = false
            )
        }
    }

    /**
     * Repeats what failed, checked in this order: the pending review, the study session, an active
     * filter, the account restore, the destination reload, then the open book's page.
     */
    fun retry() {
        val current = mutable.value
        if (current.pending != null && current.studying) {
            retryPending()
            return
        }
        if (current.studying) {
            refreshStudy()
            return
        }
        if (current.filterQuery != null && current.selected != null) {
            filtered(current.filterQuery)
            return
        }
        if (current.restoring || (current.account == null && !current.guest)) {
            reconnect()
            return
        }
        if (current.selected == null) {
            reload()
            return
        }
        // Uses the loaded page number, or the saved position's page when none is loaded.
        val page = current.page?.page
            ?: repository.position(current.selected, current.account?.id) / 20 + 1
        loadPage(page, current.index)
    }

    /**
     * Shows the answer side. A rich card waits for its render. The first reveal of a catalogue
     * card by a guest records the answer and refreshes the reading list; repeated reveals do not.
     */
    fun reveal() {
        val current = mutable.value
        val currentCard = if (current.studying) {
            current.session?.items?.firstOrNull()
        } else {
            current.page?.items?.getOrNull(current.index)
        } ?: return
        if (currentCard.rich && !current.renderReady) return
        val book = current.selected
        val guest = if (current.guest && book != null && !book.owned && !current.revealed) {
            repository.recordGuestAnswer(book, currentCard)
            repository.guestReading(current.books)
        } else {
            current.guestReading
        }
        mutable.value = current.copy(
            renderReady = false,
            renderFailed = false,
            revealed = true,
            guestReading = guest
        )
    }

    fun skipUnreadable() {
        val current = mutable.value
        // CardRenderPolicy decides from studying, loading and render failure whether skipping is
        // allowed.
        if (CardRenderPolicy.maySkip(current.studying, current.loading, current.renderFailed)) {
            next()
        }
    }

    /**
     * Moves to the next card while browsing. Within a page only the index changes; on the last
     * item it loads the next page, and on the last page it does nothing.
     */
    fun next() {
        val current = mutable.value
        val page = current.page ?: return
        val selected = current.selected ?: return
        if (current.loading) return
        if (current.index + 1 < page.items.size) {
            mutable.value = current.copy(index = current.index + 1, revealed = false, renderReady = false, renderFailed = false)
            if (current.filterQuery == null) {
                // Saved as an absolute position: page 2, index 4 stores (2 − 1) × 20 + 4 + 1 = 25.
                // Filtered views do not save.
                repository.savePosition(selected, current.account?.id, (page.page - 1) * 20 + current.index + 1)
            }
            return
        }
        if (page.page >= page.pages) return
        run {
            val nextPage = repository.page(selected, page.page + 1, current.account?.id)
            mutable.value = mutable.value.copy(page = nextPage, index = 0, revealed = false, renderReady = false, renderFailed = false)
            if (current.filterQuery == null) {
                // The first card of the new page: page 3 stores 40.
                repository.savePosition(selected, current.account?.id, (nextPage.page - 1) * 20)
            }
        }
    }

    fun clearNotice() {
        if (mutable.value.notice != null) {
            mutable.value = mutable.value.copy(notice = null)
        }
    }

    /**
     * Loads statistics outside run, so nothing is cancelled and failures are ignored.
     */
    fun refreshStatsQuietly() {
        val state = mutable.value
        val accountId = state.account?.id ?: return
        if (state.account?.passwordSetupRequired == true) return
        viewModelScope.launch {
            runCatching { repository.statistics(accountId) }.getOrNull()?.let { stats ->
                // Skip the update if the user switched accounts while loading
                if (mutable.value.account?.id == accountId) {
                    mutable.value = mutable.value.copy(stats = stats)
                }
            }
        }
    }

    /**
     * Creates one custom card; the revision is read just before writing, and the returned overview
     * replaces the deck list.
     */
    fun createCustomCard(
        deckId: String,
        deckName: String,
        front: String,
        back: String,
        example: String,
        lang: String,
        imageData: String? = null,
    ) {
        run {
            val accountId = mutable.value.account?.id
                ?: throw ApiFailure(401, "请先登录后制作卡片")
            if (mutable.value.offline) throw IllegalStateException("离线模式暂不支持制作卡片，请联网后使用")
            // The latest revision is read just before the write and sent as revision.
            val revision = repository.overview(accountId).revision
            val response = repository.createCustomCard(
                owner = accountId,
                revision = revision,
                deckId = deckId,
                deckName = deckName,
                front = front,
                back = back,
                example = example,
                lang = lang,
                imageData = imageData,
            )
            mutable.value = mutable.value.copy(
                ownedBooks = response.books,
                today = response.today,
                goal = response.goal,
                notice = "自定义卡片已保存",
            )
        }
    }

    /**
     * After saving, an open study session for this deck is restarted so it shows the change.
     */
    fun updateCustomCard(
        deckId: String,
        cardId: String,
        front: String,
        back: String,
        example: String,
        lang: String,
    ) {
        run {
            val accountId = mutable.value.account?.id
                ?: throw ApiFailure(401, "请先登录")
            if (mutable.value.offline) throw IllegalStateException("离线模式暂不支持修改卡片，请联网后使用")
            val revision = repository.overview(accountId).revision
            // Updating reuses the create endpoint, identified by cardId
            val response = repository.createCustomCard(
                owner = accountId,
                revision = revision,
                deckId = deckId,
                deckName = "",
                front = front,
                back = back,
                example = example,
                lang = lang,
                imageData = null,
                cardId = cardId,
            )
            mutable.value = mutable.value.copy(
                ownedBooks = response.books,
                today = response.today,
                goal = response.goal,
                notice = "卡片修改已保存",
            )
            val current = mutable.value.selected
            if (mutable.value.studying && current != null && current.id == deckId) {
                startStudy(current)
            }
        }
    }

    /**
     * Looks up a word outside run and always answers through onResult with a DictLookupResult.
     */
    fun lookupDictionary(word: String, lang: String = "", onResult: (DictLookupResult) -> Unit) {
        viewModelScope.launch {
            val accountId = mutable.value.account?.id
            val result = try {
                repository.lookupDictionary(accountId, word, lang)
            } catch (e: ApiFailure) {
                // A 401 sets authExpired so the caller can prompt for login; other API failures
                // keep the server message.
                if (e.status == 401) DictLookupResult(false, errorMessage = "登录状态已过期，请重新登录后再查词", authExpired = true)
                else DictLookupResult(false, errorMessage = e.message ?: "查词服务暂不可用，请重试")
            } catch (e: Exception) {
                DictLookupResult(false, errorMessage = "网络连接失败，请检查网络后重试")
            }
            onResult(result)
        }
    }

    /**
     * Creates several cards outside run and reports through the callbacks; it sets loading itself,
     * which holds off rate, next and the other actions that check it.
     */
    fun batchCreateCustomCards(
        deckId: String,
        newDeckName: String,
        language: String,
        cards: List<Triple<String, String, String>>,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        viewModelScope.launch {
            val accountId = mutable.value.account?.id
            if (accountId == null) {
                onError("请先登录后批量制卡")
                return@launch
            }
            if (mutable.value.offline) {
                onError("离线模式暂不支持批量制卡，请联网后使用")
                return@launch
            }
            mutable.value = mutable.value.copy(loading = true)
            try {
                val overview = repository.overview(accountId)
                val (next, created) = repository.batchCreateCards(accountId, overview.revision,
                    deckId, newDeckName, language, cards)
                mutable.value = mutable.value.copy(
                    loading = false,
                    notice = "已批量生成 $created 张卡片",
                    ownedBooks = next.books,
                    today = next.today,
                    goal = next.goal,
                )
                onSuccess()
            } catch (error: Exception) {
                // loading is cleared on both the success and failure paths, so the UI never
                // stays stuck in the creating state.
                mutable.value = mutable.value.copy(loading = false)
                onError(error.message ?: "批量制卡失败，请检查网络后重试")
            }
        }
    }

    /**
     * Postpones the due cards of one deck by days. Three requests run in order: overview for the
     * revision, postpone, overview for the new counts. A changed count of 0 gives the no-backlog
     * message.
     */
    fun postponeDeck(book: Book, days: Int) {
        run {
            val accountId = mutable.value.account?.id ?: throw ApiFailure(401, "请先登录")
            if (mutable.value.offline) throw IllegalStateException("离线模式暂不支持顺延，请联网后使用")
            // 以最新版本号发起顺延，成功后重新拉取书库概览。
            val overview = repository.overview(accountId)
            val changed = repository.postponeDeck(accountId, overview.revision, book.id, days)
            val next = repository.overview(accountId)
            mutable.value = mutable.value.copy(
                ownedBooks = next.books, today = next.today, goal = next.goal,
                notice = if (changed > 0)
                    "已将「${book.title}」的 $changed 张到期卡片顺延 $days 天"
                else "「${book.title}」当前没有已到期的积压卡片",
            )
            // 若正在学习被顺延的牌组，重新开始学习以刷新当前队列。
            if (mutable.value.studying && mutable.value.selected?.id == book.id) startStudy(book)
        }
    }

    /**
     * Removes a deck from the account after the review drain ends, using the revision read just
     * before.
     */
    fun archiveDeck(book: Book) {
        run {
            // 先等待进行中的复习补传结束。
            reviewDrainJob?.join()
            val accountId = mutable.value.account?.id ?: throw ApiFailure(401, "请先登录")
            if (mutable.value.offline) throw IllegalStateException("离线模式暂不支持移出词书，请联网后使用")
            // 以最新版本号发起移出。
            val current = repository.overview(accountId)
            val next = repository.archiveDeck(accountId, current.revision, book.id)
            mutable.value = mutable.value.copy(
                ownedBooks = next.books, today = next.today, goal = next.goal,
                notice = "已移出「${book.title}」",
            )
        }
    }

    /**
     * Leaves the open book or study session. The current action is cancelled but a running review
     * drain is kept, and the reload and statistics wait for it.
     */
    fun back() {
        if (mutable.value.transferBusy) return
        generation++
        pending?.cancel()
        val preserveReviewDrain = reviewDrainJob?.isActive == true
        mutable.value = mutable.value.copy(
            notice = null,
            selected = null,
            session = null,
            studying = false,
        )
        if (preserveReviewDrain) {
            // Let the running review drain finish before reloading.
            viewModelScope.launch {
                runCatching { reviewDrainJob?.join() }
                // Quiet when the home or library data exist.
                reloadPage(mutable.value.hasHomeSnapshot || mutable.value.books.isNotEmpty())
                refreshStatsQuietly()
            }
            return
        }
        reloadPage(mutable.value.hasHomeSnapshot || mutable.value.books.isNotEmpty())
        refreshStatsQuietly()
    }

    /**
     * Starts a study session for an owned book. The drain is awaited, a stored pending review for
     * another deck stops the start, and the new session's revision becomes lastConfirmedRevision.
     */
    fun startStudy(book: Book) {
        run {
            reviewDrainJob?.join()
            val accountId = mutable.value.account?.id
                ?: throw ApiFailure(401, "请先登录后正式学习")
            if (!book.owned) throw IllegalStateException("请先把词书加入账号")
            val persistedPending = repository.pending(accountId)
            mutable.value = mutable.value.copy(
                pending = persistedPending,
            )
            // The pending review is put in the state before this check, so it stays visible when
            // the start is refused.
            if (persistedPending != null && persistedPending.deckId != book.id) {
                throw IllegalStateException("请先处理上一份牌组的待确认评分")
            }
            mutable.value = mutable.value.copy(
                studying = true,
                selected = book,
                session = null,
                notice = null,
            )
            val session = repository.study(book, accountId)
            lastConfirmedRevision = session.revision
            repository.rememberStudy(accountId, book)
            mutable.value = mutable.value.copy(session = session, resumeBookId = book.id)
        }
    }

    /**
     * Reopens study for the deck of a stored pending review; when that deck is not in the owned
     * list, a placeholder Book with its id is used.
     */
    fun resumePending() {
        run {
            val current = mutable.value
            val account = current.account ?: return@run
            val review = repository.pending(account.id)
            mutable.value = mutable.value.copy(
                pending = review,
            )
            if (review == null) {
                mutable.value = mutable.value.copy(
                    notice = "待确认记录已处理，可继续学习",
                )
                return@run
            }
            val book = current.ownedBooks.firstOrNull { it.id == review.deckId }
                ?: Book(
                    review.deckId,
                    "待确认评分",
                    "",
                    0,
                    false,
                    true,
                )
            mutable.value = mutable.value.copy(
                studying = true,
                selected = book,
                session = null,
                notice = null,
            )
            // The state is read before the request, so the session lands on that snapshot.
            mutable.value = mutable.value.copy(session = repository.study(book, account.id))
        }
    }

    /**
     * Reloads the session for the open book.
     */
    private fun refreshStudy() {
        run {
            val current = mutable.value
            val book = current.selected ?: return@run
            val account = current.account ?: return@run
            val session = repository.study(book, account.id)
            mutable.value = current.copy(
                session = session,
            )
        }
    }

    /**
     * Chooses which units the session covers. The revision sent is the larger of the session's and
     * the last confirmed one; on REVISION_CHANGED the session is reloaded and the call is made
     * once more with its revision. A null reply falls back to a plain study load.
     */
    fun selectUnits(ids: Set<String>, ringSize: Int, groupMode: String?, groupSize: Int?) = run {
        reviewDrainJob?.join()
        val current = mutable.value
        val book = current.selected ?: return@run
        val account = current.account ?: return@run
        val session = current.session ?: return@run
        check(current.pending == null) { "请先确认上一条评分" }
        // Example: session revision 7 and lastConfirmedRevision 9 send 9.
        val knownRevision = maxOf(session.revision, lastConfirmedRevision ?: 0)
        val selected = try {
            repository.selectUnits(book, account.id, knownRevision, ids, ringSize, groupMode, groupSize)
                ?: repository.study(book, account.id)
        } catch (failure: ApiFailure) {
            if (failure.code != "REVISION_CHANGED") throw failure
            // The server moved on: reload the session and retry against its revision
            val studied = repository.study(book, account.id)
            repository.selectUnits(book, account.id, studied.revision, ids, ringSize, groupMode, groupSize)
                ?: repository.study(book, account.id)
        }
        lastConfirmedRevision = selected.revision
        mutable.value = mutable.value.copy(
            session = selected,
            pending = null,
            revealed = false,
            renderReady = false,
        )
    }

    /**
     * Rates the head card. Offline, the rating is stored locally. Online, it becomes a
     * PendingReview queued for drainReviewQueue, and a locally predicted session is shown while it
     * saves.
     */
    fun rate(rating: String) {
        val current = mutable.value
        val account = current.account ?: return
        val book = current.selected ?: return
        val session = current.session ?: return
        val card = session.items.firstOrNull() ?: return
        // Rating needs study, a revealed answer, no loading and no pending review; a rich card
        // also needs a finished render.
        if (!current.studying || !current.revealed || current.loading || current.pending != null) return
        if (card.rich && !(card.renderable && current.renderReady)) return
        if (reviewQueue.any { it.cardId == card.id }) return
        if (current.offline) {
            run {
                val next = repository.rateOffline(book, account.id, card, rating)
                mutable.value = mutable.value.copy(
                    notice = "已保存在本机，联网后上传",
                    offlineCount = repository.offline.count(current.server, account.id),
                    session = next,
                    revealed = false,
                    renderReady = false,
                )
            }
            return
        }
        // Example: session revision 7 and lastConfirmedRevision 9 give 9; with no confirmed value
        // the session revision is used.
        val expectedRevision = maxOf(session.revision, lastConfirmedRevision ?: session.revision)

        val review = PendingReview(current.server, account.id, book.id, card.id, rating, UUID.randomUUID().toString(), expectedRevision, card.scheduleToken)
        ReviewPolicy.validate(review)
        val predictedSession = ReviewPolicy.previewNext(session, review)
        // Enqueue before updating state so savingReviewCount includes this review.
        reviewQueue.addLast(review)
        if (predictedSession != null) {
            // Show the locally predicted session while the review waits in the queue
            val freshIntroduced = session.fresh > 0 && (session.learning == 0 && session.review == 0 || session.learned < session.scopeTotal)
            val nextSession = predictedSession.copy(
                total = if (rating == "again") predictedSession.total else maxOf(predictedSession.total - 1, 0),
                fresh = if (freshIntroduced) maxOf(predictedSession.fresh - 1, 0) else predictedSession.fresh,
                learned = if (freshIntroduced) minOf(predictedSession.learned + 1, predictedSession.scopeTotal) else predictedSession.learned,
            )
            mutable.value = current.copy(
                notice = null,
                today = if (freshIntroduced) current.today + 1 else current.today,
                session = nextSession,
                savingReviewCount = reviewQueue.size,
                pending = review,
                revealed = false,
                renderReady = false,
                error = null,
            )
        } else {
            mutable.value = current.copy(
                notice = null,
                savingReviewCount = reviewQueue.size,
                pending = review,
                revealed = false,
                renderReady = false,
                error = null,
            )
        }
        drainReviewQueue()
    }

    /**
     * Takes back the last confirmed rating after the drain ends. Revision handling matches
     * selectUnits: the larger known revision, and one retry on REVISION_CHANGED.
     */
    fun undoLastRate() = run {
        reviewDrainJob?.join()
        val state = mutable.value
        val account = state.account ?: return@run
        val book = state.selected ?: return@run
        val lastRated = state.lastRated ?: return@run
        if (state.offline) error("离线模式暂不支持撤销，请联网后使用")
        val baseline = maxOf(state.session?.revision ?: 0, lastConfirmedRevision ?: 0)
        val confirmed = try {
            repository.undoLastReview(book, account.id, baseline, lastRated.requestId)
        } catch (error: ApiFailure) {
            if (error.code != "REVISION_CHANGED") throw error
            val refreshed = repository.study(book, account.id)
            repository.undoLastReview(book, account.id, refreshed.revision, lastRated.requestId)
        }
        // lastConfirmedRevision follows the revision in the reply.
        lastConfirmedRevision = confirmed.revision
        mutable.value = mutable.value.copy(
            lastRated = null,
            notice = "已撤销上一张评分",
            session = confirmed
        )
        return@run
    }

    /**
     * Suspends or skips the head card; "suspend" picks the suspend message and any other mode the
     * skip message. Revision handling is the same as in undoLastRate.
     */
    fun scheduleCurrentCard(mode: String) = run {
        reviewDrainJob?.join()
        val state = mutable.value
        val account = state.account ?: return@run
        val book = state.selected ?: return@run
        val card = state.session?.items?.firstOrNull() ?: return@run
        if (state.offline) error("离线模式暂不支持暂停或跳过，请联网后使用")
        val session = state.session
        // Not null here, because a head card was found in it above.
        val baseline = maxOf(session!!.revision, lastConfirmedRevision ?: 0)
        val confirmed = try {
            repository.scheduleCard(book, account.id, baseline, card.id, mode)
        } catch (error: ApiFailure) {
            if (error.code != "REVISION_CHANGED") throw error
            val refreshed = repository.study(book, account.id)
            repository.scheduleCard(book, account.id, refreshed.revision, card.id, mode)
        }
        lastConfirmedRevision = confirmed.revision
        val message = if (mode == "suspend") "已标记太熟，不再安排复习" else "今天先跳过这张卡片"
        mutable.value = mutable.value.copy(
            lastRated = null,
            notice = message,
            session = confirmed
        )
        return@run
    }

    /**
     * Submits queued reviews one at a time and applies each result to the UI state.
     * A failed submission is dropped from the queue and kept as the pending review.
     */
    private fun drainReviewQueue() {
        // Only one drain runs; a call while one is active returns, and the running loop picks up
        // new entries.
        if (reviewDrainJob?.isActive == true) return
        reviewDrainJob = viewModelScope.launch {
            while (true) {
                if (reviewQueue.isEmpty()) {
                    mutable.value = mutable.value.copy(savingReviewCount = 0, loading = false)
                    return@launch
                }
                val first = reviewQueue.first()
                val current = mutable.value
                val activeAccount = current.account
                // A queue made under another server or account is dropped whole, and the confirmed
                // revision is forgotten.
                if (activeAccount == null || !ReviewPolicy.sameContext(first, current.server, activeAccount.id)) {
                    reviewQueue.clear()
                    lastConfirmedRevision = null
                    mutable.value = mutable.value.copy(savingReviewCount = 0, loading = false)
                    return@launch
                }
                // Example: a review queued with revision 7 after the server confirmed 9 is sent
                // with 9.
                var review = lastConfirmedRevision?.takeIf { it > first.revision }?.let { first.copy(revision = it) } ?: first
                try {
                    // Marked as completing when it is the last queued review or the session has at
                    // most 6 items, and that deck is still being studied.
                    val completesCurrentSession = (reviewQueue.size == 1 ||
                        (current.session?.items?.size ?: 0) <= 6) &&
                        current.studying &&
                        current.selected?.id == review.deckId
                    val result = try {
                        repository.submit(review, completesCurrentSession)
                    } catch (failure: ApiFailure) {
                        if (failure.code != "REVISION_CHANGED") throw failure
                        // The server revision moved on: reload the session and resubmit against its revision.
                        val book = mutable.value.selected ?: Book(review.deckId, "", "", 0, false, true)
                        val refreshed = repository.study(book, activeAccount.id)
                        review = review.copy(revision = refreshed.revision)
                        repository.submit(review, completesCurrentSession)
                    }
                    reviewQueue.removeFirst()
                    // Without a returned session the revision is taken to rise by one: a review
                    // sent with 9 stores 10.
                    lastConfirmedRevision = result.study?.revision ?: (review.revision + 1)
                    // The confirmed review is the one undoLastRate takes back.
                    mutable.value = mutable.value.copy(lastRated = review)
                    val liveState = mutable.value
                    // pending is cleared only if it is this review.
                    val keptPending = if (liveState.pending?.requestId == review.requestId) null else liveState.pending
                    val sameDeck = liveState.studying && liveState.selected?.id == review.deckId
                    if (reviewQueue.isEmpty() && sameDeck) {
                        val study = result.study ?: runCatching {
                            repository.study(liveState.selected ?: Book(review.deckId, "", "", 0, false, true), activeAccount.id)
                        }.getOrNull()
                        if (study != null) {
                            // Reveal and render flags carry over only when the server's first card
                            // is the one already shown, so a new card starts hidden.
                            val sameFirstWord = study.items.firstOrNull()?.let {
                                it.id == liveState.session?.items?.firstOrNull()?.id
                            } ?: false
                            mutable.value = liveState.copy(
                                session = study,
                                pending = keptPending,
                                savingReviewCount = 0,
                                renderReady = sameFirstWord && liveState.renderReady,
                                renderFailed = sameFirstWord && liveState.renderFailed,
                                revealed = sameFirstWord && liveState.revealed,
                                loading = false
                            )
                        } else {
                            mutable.value = liveState.copy(
                                pending = keptPending,
                                savingReviewCount = 0,
                                loading = false
                            )
                        }
                        continue
                    }
                    // Mid-queue, the server's session is merged with the one shown, leaving out
                    // cards still queued; an empty merge keeps the current session.
                    if (sameDeck && result.study != null) {
                        val queuedCardIds = reviewQueue.map { it.cardId }.toSet()
                        val merged = ReviewPolicy.mergeReplenished(liveState.session, result.study, queuedCardIds)
                        mutable.value = liveState.copy(
                            session = if (merged.items.isEmpty()) liveState.session else merged,
                            pending = keptPending,
                            savingReviewCount = reviewQueue.size,
                            loading = if (merged.items.isEmpty()) liveState.loading else false
                        )
                        continue
                    }
                    mutable.value = liveState.copy(
                        pending = keptPending,
                        savingReviewCount = reviewQueue.size
                    )
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Throwable) {
                    // A failed head leaves the queue and becomes the pending review, and the loop
                    // stops; later entries wait until retryPending restarts the drain.
                    reviewQueue.removeFirst()
                    mutable.value = mutable.value.copy(
                        pending = review,
                        savingReviewCount = reviewQueue.size,
                        loading = false,
                        notice = failure.message ?: "评分保存失败，请重试或核对"
                    )
                    return@launch
                }
            }
        }
    }

    /** Resubmits the pending review; on a revision conflict it takes the server's current revision and submits again. */
    fun retryPending() {
        run {
            // The drain is awaited so the pending review is submitted after everything queued
            // before it.
            reviewDrainJob?.join()
            val current = mutable.value
            val acc = current.account ?: return@run
            var review = current.pending ?: return@run
            if (!ReviewPolicy.sameContext(review, current.server, acc.id)) {
                throw IllegalStateException("请回到原账号和服务器处理这次评分")
            }
            val candidate = review
            val accepted = runCatching { repository.submit(candidate) {
                // The lambda given to submit shows the predicted next session with the answer
                // hidden.
                ReviewPolicy.previewNext(mutable.value.session, review)?.let { mutable.value = mutable.value.copy(session = it, revealed = false) }
            } }.getOrElse { error ->
                if ((error as? ApiFailure)?.code != "REVISION_CHANGED") throw error
                // A conflict with no open book ends the run without resubmitting.
                val book = current.selected ?: return@run
                val refreshed = repository.study(book, acc.id)
                review = candidate.copy(revision = refreshed.revision)
                mutable.value = mutable.value.copy(pending = review)
                repository.submit(review)
            }
            val currentNow = mutable.value
            // The answer stays revealed only when the server's next card differs from the rated
            // one and equals the revealed card already on screen.
            val keepsNavigation = accepted.study?.items?.firstOrNull()?.let { serverNext ->
                serverNext.id != review.cardId && serverNext == currentNow.session?.items?.firstOrNull() && currentNow.revealed
            } == true
            // Without a returned session the revision is taken as one past the submitted one.
            lastConfirmedRevision = accepted.study?.revision ?: review.revision + 1
            mutable.value = currentNow.copy(session = accepted.study, pending = null, revealed = keepsNavigation)
            // Without a returned session, the open book's session is reloaded.
            if (accepted.study == null) current.selected?.let { book ->
                val before = mutable.value
                val refreshed = repository.study(book, acc.id)
                mutable.value = before.copy(session = refreshed)
            }
            // Entries left behind by a failed drain are submitted again.
            if (reviewQueue.isNotEmpty()) drainReviewQueue()
        }
    }


    /**
     * Asks the repository whether the pending review was saved, then drops the queue and the
     * pending review and reloads the session; the notice states which case applied.
     */
    fun reconcilePending() {
        run {
            reviewDrainJob?.join()
            val current = mutable.value
            val acc = current.account ?: return@run
            val review = current.pending ?: return@run
            check(ReviewPolicy.sameContext(review, current.server, acc.id))
            val saved = repository.reconcile(review)
            // Queued reviews are dropped because the session is cleared and reloaded;
            // savingReviewCount is set to 0 to match.
            reviewQueue.clear()
            mutable.value = mutable.value.copy(notice = if (saved) "已核对：这次评分已保存在服务器" else "已核对：服务器没有保存这次评分，已取消，可重新作答", session = null, pending = null, savingReviewCount = 0, revealed = false)
            current.selected?.let { book -> val before = mutable.value; val refreshed = repository.study(book, acc.id); mutable.value = before.copy(session = refreshed) }
        }
    }
}

/**
 * Speech audio kept in memory by request key, bounded by the total size of the audio bytes.
 */
internal class SpeechCache : LruCache<SpeechKey, ByteArray>(8 * 1024 * 1024) {
    /**
     * Sizes are in bytes, so the cache holds up to 8,388,608 bytes; with 100 KB clips that is
     * about 81 entries before the least recently used are evicted.
     */
    override fun sizeOf(key: SpeechKey, value: ByteArray) = value.size
}
