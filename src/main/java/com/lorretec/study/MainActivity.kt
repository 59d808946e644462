/*
 * Gates the app behind a privacy consent screen, then hosts the Compose shell, which is driven by
 * LibraryViewModel's state flow. A package request from outside arrives through the launch or a
 * new intent and is held in observable state. It survives recreation through the saved bundle and
 * is shown as a dialog over the shell until cleared. LorretecApp feeds lifecycle and connectivity
 * events into the view model, plays card speech as online audio with a device text-to-speech
 * fallback guarded by a generation counter, routes back presses and picks which page fills the
 * scaffold. It also checks for a release once per server and offers an in-app update dialog.
 */
package com.lorretec.study

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class MainActivity : ComponentActivity() {
    /**
     * Held in Compose state, so MainContent recomposes when a request arrives or is cleared. Null
     * means nothing is waiting to be offered.
     */
    internal var externalApkg: ExternalApkgRequest? by mutableStateOf(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one rather than the launching intent.
        setIntent(intent)
        // An intent without a request leaves any pending request in place rather than clearing it.
        externalApkgRequest(intent)?.let { externalApkg = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The request is rebuilt in onCreate from these two values alone. With no pending request,
        // a null string and false are stored.
        outState.putString("externalApkg", externalApkg?.uri?.toString())
        outState.putBoolean("externalApkgTyped", externalApkg?.typedApkg == true)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the launching intent is not read again, because a request already
        // dismissed would reappear from it. Instead the saved uri, if any, is restored with its
        // typed flag.
        externalApkg = if (savedInstanceState == null) externalApkgRequest(intent) else
            savedInstanceState.getString("externalApkg")?.let { ExternalApkgRequest(Uri.parse(it), savedInstanceState.getBoolean("externalApkgTyped")) }
        // The resize input mode lets the layout shrink above the on-screen keyboard, and
        // edge-to-edge drawing runs first.
        enableEdgeToEdge(); @Suppress("DEPRECATION") window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // The policy is read once before composition starts; only the consent screen's retry reads
        // it again.
        val initialPolicy = PrivacyConsent.document(this)
        setContent {
            // All three states are plain remember. After recreation, acceptance is recomputed from
            // PrivacyConsent rather than restored.
            val policyState = remember { mutableStateOf(initialPolicy) }; val acceptedState = remember { mutableStateOf(PrivacyConsent.accepted(this, initialPolicy)) }; val saveTried = remember { mutableStateOf(false) }
            // Returning early keeps the view model from being created until consent is recorded;
            // when acceptedState flips to true, the next composition builds the app.
            if (!acceptedState.value) { LorretecTheme(isSystemInDarkTheme()) { ConsentContent(this, policyState, saveTried, acceptedState) }; return@setContent }
            val viewModel: LibraryViewModel = viewModel(); val state by viewModel.state.collectAsStateWithLifecycle()
            // Only "dark" forces dark and "system" follows the device. Any other value, including
            // an unknown one, gives the light theme.
            val dark = when (state.preferences.theme) { "dark" -> true; "system" -> isSystemInDarkTheme(); else -> false }
            // Runs after every successful composition, so the bar icon contrast tracks theme
            // changes: a light theme sets light-appearance bars (dark icons), and a dark theme
            // sets the reverse.
            SideEffect {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.isAppearanceLightStatusBars = !dark
                controller.isAppearanceLightNavigationBars = !dark
            }
            LorretecTheme(dark) { MainContent(state, viewModel, this) }
        }
    }
}

/**
 * The consent gate. saveTried turns true once a save of the consent has been tried, so with
 * acceptance still false it reports that the save failed. Retry rereads the bundled document.
 */
@Composable
private fun ConsentContent(
    activity: MainActivity,
    policyState: MutableState<PrivacyConsent.Document?>,
    saveTried: MutableState<Boolean>,
    acceptedState: MutableState<Boolean>,
) {
    // The failure message shows only after a save was tried and acceptance is still false. A
    // successful save swaps the whole screen for the app.
    PrivacyConsentScreen(
        document = policyState.value,
        saveFailed = saveTried.value && !acceptedState.value,
        onAccept = {
            policyState.value?.let { document ->
                acceptedState.value = PrivacyConsent.record(activity, document)
                // Set whatever record returned. If the save failed, saveFailed now turns true; the
                // retry path never sets it.
                saveTried.value = true
            }
        },
        onRetry = {
            policyState.value = PrivacyConsent.document(activity)
            acceptedState.value = PrivacyConsent.accepted(activity, policyState.value)
        },
        onExit = { activity.finish() },
    )
}

/**
 * The app once consent is given: motion follows the preference and the system animator scale, and
 * a package handed in from outside is offered over the shell until it is dealt with.
 */
@Composable
private fun MainContent(state: LibraryUiState, model: LibraryViewModel, activity: MainActivity) {
    // LorretecApp reads this local as motionAllowed to decide between animating and snapping page
    // reveals.
    CompositionLocalProvider(LocalProductMotion provides rememberProductMotion(state.preferences.motion)) {
        LorretecApp(model)
        // The dialog is composed after the shell so it draws above it. Its close callback nulls
        // the activity field, which also stops the request from being saved.
        activity.externalApkg?.let { request ->
            ExternalApkgDialog(state, model, request) { activity.externalApkg = null }
        }
    }
}

/**
 * The signed-in shell. It wires lifecycle and network events, owns speech and online audio,
 * handles back navigation, chooses among auth, onboarding, settings and workspace, and prompts for
 * updates.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LorretecApp(model: LibraryViewModel = viewModel()) {
    val state by model.state.collectAsStateWithLifecycle()
    val palette = LorretecPalette.current
    val motionAllowed = LocalProductMotion.current
    // Workspace's saveable state is kept under the "library" key while auth, onboarding or
    // settings temporarily replace it.
    val libraryState = rememberSaveableStateHolder()
    // A single scroll state shared with Workspace, reset to the top whenever the card, book,
    // destination or challenge changes.
    val studyScroll = rememberScrollState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    // Keyed on lifecycle and model, so the observers are registered again if either one changes.
    // Dispose removes the connection callback and the lifecycle observer together.
    DisposableEffect(lifecycle, model) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) model.foreground()
            if (event == Lifecycle.Event.ON_STOP) model.background()
        }
        val stopObserving = observeDefaultConnection(context, model::onConnectionChanged)
        lifecycle.addObserver(observer)
        onDispose {
            stopObserving()
            lifecycle.removeObserver(observer)
        }
    }
    // The MutableState object is kept as well as delegated, because Workspace receives the state
    // itself and can close settings.
    val settingsState = rememberSaveable { mutableStateOf(false) }
    var settings by settingsState
    // Chosen during language onboarding and later handed to Workspace. It is saveable, so it
    // survives recreation.
    var initialLibraryLanguage by rememberSaveable { mutableStateOf("") }
    val snackbars = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val activityContext = LocalContext.current
    val languagePreferences = remember(activityContext) { activityContext.languageOnboardingPreferences() }
    // All guests share one "guest" key; signed-in users get a key built from server and account
    // id. The key is null while nobody is signed in.
    val languageOnboardingKey = when {
        state.guest -> "guest"
        else -> state.account?.id?.let { id -> languageOnboardingKey(state.server, id) }
    }
    // Keyed on the onboarding key, so switching account or server rereads the stored status for
    // the new key.
    var onboardingStatus by remember(languageOnboardingKey) {
        mutableStateOf(languageOnboardingKey?.let { key -> languagePreferences.getString(key, null) })
    }
    // The local status is set even when the key is null, so the onboarding screen always goes
    // away.
    fun finishOnboarding() {
        if (languageOnboardingKey != null) {
            languagePreferences.edit().putString(languageOnboardingKey, "done").apply()
        }
        onboardingStatus = "done"
    }
    // Guests stay pending until the status is "done", so a guest with nothing stored is pending.
    // Accounts are pending only when the stored value is exactly "pending" and no password setup
    // is due; an account with no stored entry is never pending.
    val languageOnboardingPending = if (state.guest) {
        onboardingStatus != "done"
    } else {
        val account = state.account
        account != null && !account.passwordSetupRequired && onboardingStatus == "pending"
    }
    val ownerLifecycle = LocalLifecycleOwner.current.lifecycle
    var speech by remember { mutableStateOf<TextToSpeech?>(null) }
    var speechReady by remember { mutableStateOf(false) }
    // Bumped on every card change and every speak request. A finished online fetch plays only if
    // the counter still holds the value it captured.
    var speechGeneration by remember { mutableIntStateOf(0) }
    var preparingVoice by remember { mutableStateOf(false) }
    var voiceIsExample by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    // The in-flight online audio job, kept so a newer request, a card change, ON_STOP or disposal
    // can cancel it.
    var networkVoice by remember { mutableStateOf<Job?>(null) }
    var voiceLabel by remember { mutableStateOf("") }

    // Online audio is given at most 5 seconds when an offline device voice for the
    // card's language is ready to take over.
    suspend fun readOnline(book: Book, card: Word, example: Boolean): ByteArray {
        // Only the primary language subtag is compared: a card tagged "en-GB" matches a device
        // voice whose locale is "en-US".
        val language = Locale.forLanguageTag(card.lang).language
        // Before the engine reports success, speechReady is false, so no local voice counts and
        // the online request gets no time limit.
        val localVoicePresent = speechReady && speech?.voices.orEmpty().any {
            !it.isNetworkConnectionRequired && it.locale.language == language
        }
        if (!localVoicePresent) return model.speech(book, card, example)
        // On timeout the null result becomes an ApiFailure with code 408, which onSpeak catches
        // and answers with device speech.
        return withTimeoutOrNull(5_000) { model.speech(book, card, example) }
            ?: throw ApiFailure(408, "在线朗读准备较慢，尝试设备朗读")
    }

    // Remembered once for the whole composition. The first callback handles a playback failure;
    // the second maps each status text onto playing and the label.
    val player = remember {
        NativeSpeechPlayer(
            {
                playing = false
                scope.launch { snackbars.showSnackbar("在线朗读播放失败") }
            },
        ) { status ->
            playing = status == "正在播放"
            voiceLabel = if (status.isBlank()) "" else "在线朗读 · $status"
        }
    }
    // When the player leaves composition, any pending fetch is cancelled and playback is stopped.
    DisposableEffect(player) {
        onDispose {
            networkVoice?.cancel()
            player.stop()
            playing = false
        }
    }
    // While studying, the card is the first session item. Otherwise it is the page item at
    // state.index, and null when the index is out of range.
    val card = if (state.studying) state.session?.items?.firstOrNull() else state.page?.items?.getOrNull(state.index)
    // rememberUpdatedState lets the speak coroutine read the latest context after it suspends and
    // compare it with the context it captured at the start.
    val currentCardContext by rememberUpdatedState(
        SpeechContext(state.server, state.account?.id, state.selected?.id, card?.id)
    )

    // Any change of the spoken card or its context stops current playback.
    LaunchedEffect(state.server, state.account?.id, state.selected?.id, card?.id) {
        voiceIsExample = false
        // Bumping the generation makes any online fetch that still completes fail the check in
        // onSpeak, so its audio is never played.
        speechGeneration += 1
        networkVoice?.cancel()
        preparingVoice = false
        playing = false
        voiceLabel = ""
        speech?.stop()
        player.stop()
    }

    // Composition-owned text-to-speech must be closed with the screen.
    DisposableEffect(activityContext, ownerLifecycle) {
        // The engine initializes asynchronously; speechReady turns true only when the callback
        // reports SUCCESS.
        val tts = TextToSpeech(activityContext) { initializationStatus ->
            speechReady = initializationStatus == TextToSpeech.SUCCESS
        }
        // These callbacks keep playing and the label in step with device speech, and a device
        // speech error raises a snackbar.
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                playing = true
            }

            override fun onDone(utteranceId: String?) {
                playing = false
                voiceLabel = ""
            }

            // Overridden because the single-argument onError is abstract in
            // UtteranceProgressListener.
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                playing = false
                voiceLabel = ""
                scope.launch { snackbars.showSnackbar("当前没有可用的语音") }
            }
        })
        speech = tts
        // ON_STOP silences all audio but keeps the engine. Only disposal shuts it down.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                tts.stop()
                networkVoice?.cancel()
                player.stop()
                playing = false
            }
        }
        ownerLifecycle.addObserver(observer)
        // Disposal shuts the engine down and clears speech and speechReady, so no later speak
        // request uses the closed instance.
        onDispose {
            ownerLifecycle.removeObserver(observer)
            tts.stop()
            tts.shutdown()
            speech = null
            speechReady = false
            playing = false
        }
    }
    // Returns a function that opens the package import picker; the Decks action in the bottom
    // navigation calls it.
    val openApkgImport = rememberApkgImport(model)
    // A signed-out user who is not a guest sees the auth screen, and most chrome is hidden.
    val entering = state.account == null && !state.guest
    // Settings belongs to the session it was opened in: signing out (or being signed out) closes it.
    LaunchedEffect(entering) { if (entering) settings = false }
    val passwordSetupPending = state.account?.passwordSetupRequired == true
    // Any change to this key, for example from "DECKS|null|false|false|false" to
    // "LIBRARY|null|false|false|false", creates a new Animatable. The page fades from 0 to 1, or
    // starts at 1 when motion is off.
    val pageKey = "${state.destination}|${state.selected?.id}|${state.editor != null}|$entering|$languageOnboardingPending"
    val shellReveal = remember(pageKey) { Animatable(if (motionAllowed) 0f else 1f) }
    LaunchedEffect(pageKey, motionAllowed) {
        if (motionAllowed) {
            shellReveal.animateTo(1f, tween(durationMillis = ProductMotion.page))
        } else {
            shellReveal.snapTo(1f)
        }
    }
    // Card preloading runs only for owned books. It reruns when the server, account, card id or
    // audio preference changes.
    LaunchedEffect(state.server, state.account?.id, card?.id, state.preferences.audio) {
        val book = state.selected
        if (card != null && book != null && book.owned) model.preload(book, card)
    }
    // Keyed on the whole card and the revealed flag, so speech is preloaded again when the card's
    // content changes or it is turned over.
    LaunchedEffect(state.server, state.account?.id, state.selected?.id, card, state.revealed, state.preferences.audio) {
        val book = state.selected
        if (card != null && book != null) model.preloadSpeech(book, card, state.revealed)
    }
    // Stops device speech and scrolls the study view to the top. The online player is stopped
    // separately by the card-change effect.
    LaunchedEffect(card?.id, state.selected?.id, state.destination, state.challenge?.index, state.challengeMode) {
        speech?.stop()
        playing = false
        studyScroll.scrollTo(0)
    }
    // While settings are open, or when signed out on Decks, or on the Decks root, this handler is
    // off and the press falls through to other handlers or the default. At the Decks root the
    // default leaves the activity.
    BackHandler(
        enabled = !settings && (
            state.transferBusy ||
                languageOnboardingPending ||
                state.selected != null ||
                (state.destination != Destination.DECKS && !entering)
            )
    ) {
        // The first match wins. A running transfer only shows a message; pending onboarding is
        // completed; an open editor closes; a selected book steps back. Otherwise a non-guest
        // leaving Stats, Preferences or Journey goes to Account, and every other case goes to
        // Decks.
        when {
            state.transferBusy -> scope.launch {
                snackbars.showSnackbar("未完成的导入任务不能直接关闭；请耐心等待，恢复后可在「我的」中删除它并重新选择文件导入。")
            }
            languageOnboardingPending -> finishOnboarding()
            state.editor != null -> model.closeNote()
            state.selected != null -> model.back()
            else -> model.navigate(
                if (!state.guest &&
                    state.destination in setOf(Destination.STATS, Destination.PREFERENCES, Destination.JOURNEY)
                ) Destination.ACCOUNT else Destination.DECKS
            )
        }
    }
    // home means the Decks root; coreRoot covers the other top-level destinations and selects the
    // core page theme for them.
    val home = !entering && !languageOnboardingPending && state.selected == null &&
        state.destination == Destination.DECKS
    val coreRoot = !entering && !languageOnboardingPending && state.selected == null &&
        state.destination in setOf(
            Destination.LIBRARY,
            Destination.JOURNEY,
            Destination.CHALLENGE,
            Destination.ACCOUNT,
            Destination.STATS,
        )
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(state.selected?.title.orEmpty(), color = palette.ink, fontWeight = FontWeight.Bold)
                },
                navigationIcon = {
                    if (state.selected != null) {
                        // The back arrow refuses to leave a book while a transfer is running and
                        // shows a message instead.
                        IconButton(
                            onClick = {
                                if (state.transferBusy) {
                                    scope.launch { snackbars.showSnackbar("导入进行中，请稍候") }
                                } else {
                                    model.back()
                                }
                            },
                        ) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = palette.ink)
                        }
                    }
                },
                actions = {
                    if (!entering && !passwordSetupPending && state.selected == null) {
                        // Toggles settings. The icon is hidden while signing in, while password
                        // setup is due, or inside a book.
                        IconButton(onClick = { settings = !settings }) {
                            Icon(Icons.Outlined.Settings, contentDescription = "设置", tint = palette.ink)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = palette.canvas),
            )
        },
        bottomBar = {
            if (!entering && !passwordSetupPending && !languageOnboardingPending && state.selected == null) {
                // Shown only for a signed-in or guest user with no pending password setup, no
                // pending onboarding and no selected book.
                LearningNavigation(
                    state = state,
                    onBookClick = { recentBook -> model.startStudy(recentBook) },
                    onOpenDecks = {
                        val account = state.account
                        if (account != null && !account.passwordSetupRequired &&
                            !state.offline && !state.loading && !state.transferBusy
                        ) {
                            // Import needs an account with its password set, a connection, no
                            // loading and no running transfer, so guests always get the sign-in
                            // message. Decks is opened first, then the picker.
                            model.navigate(Destination.DECKS)
                            openApkgImport()
                        } else {
                            scope.launch { snackbars.showSnackbar("登录并联网后才能导入牌组") }
                        }
                    },
                    onNavigate = { destination -> model.navigate(destination) },
                )
            }
            if (state.selected != null && state.studying && card != null && state.editor == null) {
                // The study action bar appears only while studying a selected book with a current
                // card and no open note editor.
                StudyActionBar(state, model, card.intervalHints)
            }
        },
        snackbarHost = { SnackbarHost(snackbars) },
        containerColor = palette.canvas,
    ) { padding ->
        CorePageTheme(coreRoot) {
            // The reveal alpha covers the whole page area, so a page change fades in as a single
            // layer.
            Box(
                Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .graphicsLayer { alpha = shellReveal.value }
            ) {
                // The order sets priority: auth, then language onboarding, then settings, and only
                // then the library workspace.
                when {
                    entering -> AuthView(
                        state = state,
                        model = model,
                        onServer = { address -> model.validateServer(address, replace = true) },
                        onError = model::clearAuthenticationError,
                    )
                    languageOnboardingPending -> AppLanguageOnboardingWorkspace(
                        books = state.books,
                        language = initialLibraryLanguage,
                        onLanguage = { initialLibraryLanguage = it },
                        onDone = { finishOnboarding() },
                    )
                    settings -> SettingsView(
                        state = state,
                        model = model,
                        passwordSetupRequired = passwordSetupPending,
                        onClose = { settings = false },
                    )
                    else -> libraryState.SaveableStateProvider("library") {
                        // Workspace gets the settings MutableState itself and the shared scroll
                        // state, together with the current speech status.
                        Workspace(
                            state = state,
                            model = model,
                            home = home,
                            settings = settingsState,
                            scrollState = studyScroll,
                            initialLanguage = initialLibraryLanguage,
                            exampleActive = voiceIsExample,
                            speaking = playing,
                            preparing = preparingVoice,
                            speechStatus = voiceLabel,
                            onSpeak = { fresh ->
                                val book = state.selected
                                val liveCard = card
                                if (book != null && liveCard != null) {
                                    // The context and a new generation are captured before
                                    // anything is stopped, so later checks can tell whether this
                                    // request is still current.
                                    val voiceTarget = currentCardContext
                                    val generation = speechGeneration + 1
                                    speechGeneration = generation
                                    // Any online fetch, device utterance and player output is
                                    // stopped first, so only one source speaks.
                                    networkVoice?.cancel()
                                    speech?.stop()
                                    player.stop()
                                    voiceIsExample = fresh
                                    preparingVoice = true
                                    voiceLabel = "正在准备朗读"
                                    // The fetch runs in the composition's coroutine scope and is
                                    // cancelled along with it when the shell leaves composition.
                                    networkVoice = scope.launch {
                                        try {
                                            val audio = readOnline(book, liveCard, fresh)
                                            // Audio plays only if the same server, account, book
                                            // and card are still showing and no newer speak
                                            // request began.
                                            if (currentCardContext == voiceTarget && speechGeneration == generation) {
                                                player.play(audio)
                                            }
                                        } catch (error: CancellationException) {
                                            // Cancellation is rethrown, so a cancelled request
                                            // never falls through to device speech.
                                            throw error
                                        } catch (error: Exception) {
                                            // Any other failure, including the slow-online
                                            // timeout, uses the device engine set to the card's
                                            // language. It speaks the example when fresh,
                                            // otherwise the front, and QUEUE_FLUSH drops anything
                                            // queued before.
                                            val deviceVoice = speech
                                            if (speechReady && deviceVoice != null) {
                                                deviceVoice.language = Locale.forLanguageTag(liveCard.lang)
                                                deviceVoice.speak(
                                                    if (fresh) liveCard.example else liveCard.front,
                                                    TextToSpeech.QUEUE_FLUSH,
                                                    null,
                                                    "lorretec-$generation",
                                                )
                                                voiceLabel = "设备朗读 · 正在播放"
                                            } else {
                                                // With no ready device engine, the label is cleared
                                                // and the failure message is shown in a snackbar.
                                                voiceLabel = ""
                                                snackbars.showSnackbar("当前没有可用的语音：${error.message}")
                                            }
                                        } finally {
                                            // Runs on success, failure and cancellation alike, so
                                            // the preparing indicator never stays on after a
                                            // request ends.
                                            preparingVoice = false
                                        }
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // ── 应用内更新 ─────────────────────────
    val updatePrefs = remember { activityContext.getSharedPreferences("lorretec_update_prompt", Context.MODE_PRIVATE) }
    // The highest release code the user dismissed; 0 when nothing was stored.
    var dismissedReleaseCode by remember { mutableIntStateOf(updatePrefs.getInt("dismissed_code", 0)) }
    // Saveable, so recreation on the same server does not fetch release details again.
    var lastAutoCheckedServer by rememberSaveable { mutableStateOf("") }
    // These states are passed as objects to downloadAndInstallUpdate, and the dialog reads the
    // same objects for progress and errors.
    val updaterDownloadingState = remember { mutableStateOf(false) }
    var updaterDownloading by updaterDownloadingState
    val updaterPctState = remember { mutableIntStateOf(0) }
    var updaterPct by updaterPctState
    val updaterErrorState = remember { mutableStateOf<String?>(null) }
    var updaterError by updaterErrorState

    // 每次进入有效服务器就静默拉取一次。
    LaunchedEffect(state.server, state.offline) {
        // Runs once per server while online. Switching from one server to another triggers a
        // check; going offline and back on the same server does not.
        if (!state.offline && state.server.isNotBlank() && lastAutoCheckedServer != state.server) {
            lastAutoCheckedServer = state.server
            model.checkRelease()
        }
    }

    val release = state.release
    // The prompt needs a release with code at least 27, newer than the dismissed code,
    // installable, and the running package must match this build's application id. For example,
    // code 30 with 28 dismissed is shown; dismissing it stores 30 and hides it until 31.
    val shouldAutoUpdate = release != null &&
        release.code >= 27 &&
        release.code > dismissedReleaseCode &&
        release.canInstall() &&
        activityContext.packageName == BuildConfig.APPLICATION_ID
    if (shouldAutoUpdate) {
        // 关闭后记录该版本号，下个版本才再弹。
        AlertDialog(
            onDismissRequest = {
                if (!updaterDownloading) {
                    // Tapping outside the dialog is ignored while a download is running; otherwise
                    // it records the dismissal the same way the Later button does.
                    dismissedReleaseCode = release.code
                    updatePrefs.edit().putInt("dismissed_code", release.code).apply()
                }
            },
            title = { Text("发现新版本 v${release.name}", fontWeight = FontWeight.Bold) },
            text = {
                // 更新说明可能很长：固定容量内滚动。
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 280.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (release.notes.isNotBlank()) {
                        Text(release.notes, color = palette.ink, style = MaterialTheme.typography.bodyMedium)
                    }
                    if (updaterDownloading) {
                        LinearProgressIndicator(
                            progress = { (updaterPct / 100f).coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            color = palette.cobalt,
                        )
                        // Once the percentage reaches 100, the text switches from download
                        // progress to the verification and installer step.
                        Text(
                            if (updaterPct >= 100) "正在校验签名并拉起系统安装器…"
                            else "正在下载安装包… $updaterPct%（完成后自动拉起安装器）",
                            color = palette.cobalt,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Size is shown in decimal megabytes with one decimal place: 12,345,678 bytes
                    // shows as 12.3 MB.
                    Text(
                        "安装包大小：${"%.1f".format(release.sizeBytes / 1_000_000.0)} MB · 自动校验 SHA-256 与签名后原地升级。",
                        color = palette.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    updaterError?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = !updaterDownloading,
                    onClick = {
                        scope.launch {
                            // Launched in the composition's scope, so the download is cancelled if
                            // the shell leaves composition.
                            downloadAndInstallUpdate(
                                activityContext, release,
                                updaterDownloadingState, updaterPctState, updaterErrorState,
                            )
                        }
                    },
                ) { Text(if (updaterDownloading) "下载中 $updaterPct%" else "立即更新") }
            },
            dismissButton = {
                TextButton(
                    enabled = !updaterDownloading,
                    onClick = {
                        dismissedReleaseCode = release.code
                        updatePrefs.edit().putInt("dismissed_code", release.code).apply()
                    },
                ) { Text("稍后") }
            },
        )
    }
}
