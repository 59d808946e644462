package com.lorretec.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Immutable snapshot of the screen. Every change goes through copy on the view model's flow, so
 * readers never see a half-updated state.
 */
data class LibraryUiState(
  val servers: List<ServerOption> = emptyList(),
  val server: String = "https://library.example",
  val customText: String = "",
  val username: String = "",
  val password: String = "",
  val remember: Boolean = true,
  val account: Account? = null,
  val remoteNotice: String? = null,
  val user: JsonObject? = null,
  val progress: JsonArray = JsonArray(),
  val connected: Boolean = true,
  val offline: Boolean = false,
  val offlineCount: Int = 0,
  val uploading: Boolean = false,
  val syncing: Boolean = false,
  val syncMessage: String? = null,
  val syncError: String? = null,
  val lastTransactionId: Long = 0L,
  val backupSince: Long = 0L,
  val selectedLevels: Set<String> = emptySet(),
  val levelMode: SessionMode? = null,
  val supportsBoss: Boolean = false,
  val destination: Destination = Destination.DECKS,
  val books: List<Book> = emptyList(),
  val selectedBook: Book? = null,
  val catalog: BookCatalog? = null,
  val offlineBooks: List<OfflineBook> = emptyList(),
  val selectedOffline: OfflineBook? = null,
  val searchResults: List<Lesson> = emptyList(),
  val issues: List<IssueQuestion> = emptyList(),
  val analytics: AnalyticsSnapshot? = null,
  val gamification: GamificationSnapshot? = null,
  val notifications: List<LearningNotification> = emptyList(),
  val activeSession: Session? = null,
  val preflight: ExpressPreflight? = null,
  val review: ReviewSummary? = null,
  val challenge: BatchChallenge? = null,
  val practiceTrack: String = "",
  val pending: Session? = null,
  val pendingChallenge: PendingChallenge? = null,
  val summary: SessionSummary? = null,
  val mastery: Mastery? = null,
  val level: RunLevel? = null,
  val adaptivePredictions: Map<String, AdaptivePrediction> = emptyMap(),
  val adaptiveCard: AdaptiveCard? = null,
  val isLevelRun: Boolean = false,
  val running: Boolean = false,
  val working: Boolean = false,
  val message: String? = null,
  val messageVisible: Boolean = false,
  val clearConfirm: Boolean = false,
  val theme: String = "sky",
  val themeVersion: Int = 0,
  val uiPreferences: UiPreferences = uiPreferencesDefault,
  val lastStageStart: Long = 0L,
  val lastStage: String? = null,
  val preloadedMedia: Int = 0,
  val scope: String = "books"
)

class LibraryViewModel(application: Application) : AndroidViewModel(application) {
  private val repository = LibraryRepository(application)
  private val notifications = LearningNotificationChannel(application)
  private val memoryCache = AppMemoryCache(application)
  private val mediaPreloader = MediaPreloader(application, memoryCache)
  private val runStartedAtMs = 0L
  // The initial state is read from the repository once, at construction, so saved server, login,
  // theme and preferences show before any network call.
  private val mutable = MutableStateFlow(
    LibraryUiState(
      servers = repository.visibleServers(),
      server = repository.server(),
      customText = repository.customHttpServer().ifEmpty { repository.customServer().orEmpty() },
      username = repository.userName,
      password = repository.savedPassword(),
      account = repository.currentAccount(),
      progress = repository.cachedProgress(),
      offlineCount = repository.offline.count(repository.cachedAccount()?.id),
      connected = repository.networkAvailable(),
      lastTransactionId = repository.uploadStrategy.lastTransactionId(),
      backupSince = repository.uploadStrategy.lastBackupTimestamp(),
      selectedLevels = repository.selectedRunLevels(),
      theme = repository.theme(),
      themeVersion = repository.themeVersion(),
      uiPreferences = repository.uiPreferences()
    )
  )
  // Read-only view for the UI. Only this class writes through mutable.
  val state: StateFlow<LibraryUiState> = mutable.asStateFlow()
  internal companion object {
    const val ERROR_GENERIC = "出现了一点小问题，请稍后再试"

    const val ERROR_NETWORK = "刚才的网络断开了一下，请检查连接后再试"

    const val ERROR_SERVICE = "服务器正在忙，请稍后再试"
  }

  private var levelRepeat = 0
  private val classSuccesses = mutableListOf<String>()
  private var classRepeat = 0
  private var adaptiveSession: AdaptiveSessionState? = null
  private var adaptiveIndex = 0
  var levelId: String? = null
  var landscapeImmersive: Boolean = false

  // Does nothing without a logged-in account with an id. Only local downloads are removed; the
  // message says server records stay.
  fun removeOffline() = run {
    val current = mutable.value
    val account = current.account ?: return@run
    val id = account.id ?: return@run
    repository.offline.remove(current.server, id)
    mutable.value = mutable.value.copy(
      message = "已删除当前账号的离线下载，服务器记录保留",
      offline = false,
      offlineCount = 0,
      offlineBooks = emptyList()
    )
  }

  fun downloadOffline(book: Book, audio: Boolean) = run {
    val current = mutable.value
    val id = current.account?.id ?: throw ApiFailure(401, "请先登录")
    // Downloading is refused while offline or while a score or challenge still awaits
    // confirmation, so those records are settled before new material arrives.
    check(!current.offline && current.pending == null && current.pendingChallenge == null) {
      "请先核对待保存记录，再联网下载"
    }
    mutable.value = current.copy(syncing = true, working = true)
    try {
      // The progress callback copies the latest state, not current, so changes made during the
      // download are not overwritten.
      repository.offline.download(current.server, id, book.id, audio) { progress ->
        mutable.value = mutable.value.copy(syncMessage = progress)
      }
      mutable.value = mutable.value.copy(message = "离线资料已完整下载", offlineBooks = repository.offline.ready(current.server, id), syncMessage = null)
    } finally {
      mutable.value = mutable.value.copy(syncing = false)
    }
  }

  fun enterOffline() = run {
    val current = mutable.value
    val id = current.account?.id ?: throw ApiFailure(401, "请先登录")
    // Pending scores and challenges must be resolved first, because the online session is cleared
    // below.
    check(current.pending == null && current.pendingChallenge == null) { "请先处理待确认评分和挑战" }
    repository.offline.activate(current.server, id)
    mutable.value = mutable.value.copy(
      offline = true,
      destination = Destination.DECKS,
      message = "离线学习：记录保存在这台手机，联网后上传",
      activeSession = null,
      running = false,
      summary = null,
      review = null
    )
    // Reloads owned books for the account after switching to offline.
    loadOwned(id)
  }

  fun syncOffline() = run {
    val current = mutable.value
    val id = current.account?.id ?: throw ApiFailure(401, "请先登录原账号")
    mutable.value = current.copy(syncing = true, syncMessage = "正在核对并上传离线记录…", working = true)
    try {
      // The issue upload runs only after offline records sync without throwing.
      repository.offline.sync(current.server, id)
      repository.uploadIssue(id, null)
      mutable.value = mutable.value.copy(
        offline = false,
        offlineCount = 0,
        destination = Destination.DECKS,
        message = "离线记录已核对，已返回联网学习。再次离线前请更新下载资料。",
        activeSession = null,
        running = false,
        summary = null,
        syncMessage = null,
        review = null
      )
      loadOwned(id)
    } catch (failure: Exception) {
      mutable.value = mutable.value.copy(syncMessage = null)
      throw failure
    } finally {
      mutable.value = mutable.value.copy(syncing = false)
    }
  }

  fun networkAvailable(available: Boolean) {
    // Repeated reports of the same status are ignored, so recovery runs only when the connection
    // changes to available.
    if (mutable.value.connected == available) return
    mutable.value = mutable.value.copy(connected = available)
    if (available) recoverConnection()
  }

  fun background() {
    UploadRuntime.foreground.set(false)
    // A background upload is scheduled only when offline records are waiting.
    if (mutable.value.offlineCount > 0) UploadScheduler.schedule(getApplication())
  }

  fun foreground() {
    UploadRuntime.foreground.set(true)
    // The scheduled upload is cancelled and recovery runs here, so the two paths don't upload at
    // the same time.
    UploadScheduler.cancel(getApplication())
    recoverConnection()
  }
}
