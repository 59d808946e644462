/*
 * Builds the home page as one lazy list whose items are chosen from LibraryUiState, then overlays
 * bottom sheets and dialogs that open and close through MutableState flags held in HomeScreen. The
 * four helper switches are read once from the "lorretec-plugins" SharedPreferences and passed,
 * together with the preferences, to the tools sheet, and their values go to the card sheets. Item
 * composables receive the same flags, so a button deep in the list opens a sheet or dialog just by
 * setting one. Actions go to LibraryViewModel, while banners such as HomeMessage, HomeContinue and
 * HomeBookRow take plain callbacks and read their colours from LorretecPalette.
 */
package com.lorretec.study

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The home page (Destination.DECKS): the user's own books with the one to continue, the day's
 * notices and the tools around them. The sheets and dialogs it opens hang off the flags it holds.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomeScreen(state: LibraryUiState, vm: LibraryViewModel, pinnedBookId: MutableState<String?>, onSettingsClick: () -> Unit) {
    val palette = LorretecPalette.current
    val context = LocalContext.current
    // Keyed on the context, so the preferences are fetched again only when the context changes;
    // MODE_PRIVATE keeps the file to this app.
    val pluginPrefs = remember(context) { context.getSharedPreferences("lorretec-plugins", Context.MODE_PRIVATE) }
    // Each switch is read only on first composition and defaults to false when its key was never
    // written; later changes reach these states through HomeToolsSheet, which gets both the states
    // and pluginPrefs.
    val quickEdit = remember { mutableStateOf(pluginPrefs.getBoolean("quickEdit", false)) }
    val richCloze = remember { mutableStateOf(pluginPrefs.getBoolean("richClozeTable", false)) }
    val frozenFields = remember { mutableStateOf(pluginPrefs.getBoolean("frozenFields", false)) }
    val batchImport = remember { mutableStateOf(pluginPrefs.getBoolean("batchImport", false)) }
    // Saveable flags (search, query and the three sheets) survive activity recreation, while the
    // ones kept with plain remember, such as the shelf menu, archive target, diagnostics and
    // expanded messages, reset to closed.
    val searchOpen = rememberSaveable { mutableStateOf(false) }
    val query = rememberSaveable { mutableStateOf("") }
    val shelfMenu = remember { mutableStateOf(false) }
    val customCardOpen = rememberSaveable { mutableStateOf(false) }
    val batchCardOpen = rememberSaveable { mutableStateOf(false) }
    val toolsOpen = rememberSaveable { mutableStateOf(false) }
    val switchBookOpen = rememberSaveable { mutableStateOf(false) }
    // A non-null book here shows the removal dialog for that book; setting it back to null closes
    // the dialog.
    val archiveTarget = remember { mutableStateOf<Book?>(null) }
    val diagnostics = remember { mutableStateOf(false) }
    val allMessages = remember { mutableStateOf(false) }
    val openApkg = rememberApkgImport(vm)
    // One gate for most actions: nothing can start while the library is loading or a transfer is
    // running.
    val enabled = !state.loading && !state.transferBusy
    // status picks which branch of the when below fills the book section.
    val status = homeReadState(state.hasHomeSnapshot, state.ownedBooks.isNotEmpty(), state.error)
    // A book picked in the switch sheet wins over the one the server last saw studied.
    val recent = state.ownedBooks.firstOrNull { it.id == pinnedBookId.value }
        ?: ResumePolicy.book(state.ownedBooks, state.resumeBookId)
    // Only the list below is filtered; recent is chosen from the unfiltered ownedBooks, so a
    // search never hides the continue card.
    val books = state.ownedBooks.filter { BookPresentation.matches(it, query.value) }
    // While a transfer runs its message is dropped, and listOfNotNull removes nulls, so messages
    // holds zero to two entries: with both a finished transfer message and an upload issue it
    // holds two, in that order.
    val messages = listOfNotNull(state.transferMessage.takeIf { !state.transferBusy }, state.uploadIssue)
    // Built here as item content lambdas and handed to item(content = ...) below.
    val noticeItem = HomeScreenNoticeItem(state, palette)
    val transferItem = HomeScreenTransferItem(state, palette, toolsOpen)
    val toggleItem = HomeScreenToggleItem(allMessages, messages)

    // widthIn caps the list at LorretecSpace.contentWidth, so on a wide screen the column does not
    // stretch edge to edge.
    LazyColumn(
        Modifier.fillMaxSize().widthIn(max = LorretecSpace.contentWidth),
        contentPadding = PaddingValues(horizontal = HomeDesign.gutter, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The hero is always the first item.
        item { HomeScreenHeroItem(palette, state, customCardOpen, enabled, batchImport.value, batchCardOpen, vm) }
        // Offline and not-connected are exclusive here: offline gets its own notice, and the
        // connection item appears only when the app is neither connected nor offline.
        if (state.offline) item { OfflineNoticeItem(state, enabled, vm) }
        if (!state.connected && !state.offline) item { HomeScreenConnectionItem(state, enabled, vm, onSettingsClick, diagnostics) }
        if (state.notice != null) item(content = noticeItem)
        state.error?.let { error ->
            item { Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), MaterialTheme.colorScheme.errorContainer) { HomeScreenError(error) } }
        }
        (if (allMessages.value) messages else messages.take(1)).forEach { message ->
            item {
                // An upload issue is a failure, shown as the preferences show it.
                if (message == state.uploadIssue) ProductNotice(message, coral = true)
                else Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), if (state.transferBusy) palette.cobaltContainer else palette.emeraldContainer) {
                    // Transfer messages sit on the emerald container when idle; an upload issue
                    // takes the coral ProductNotice branch instead.
                    HomeScreenMessage(state, palette, message)
                }
            }
        }
        // The toggle appears only when there are two messages; collapsed, take(1) shows just the
        // first, which is the transfer message when both exist.
        if (messages.size > 1) item(content = toggleItem)
        // Pending score and challenge items are independent, so both can show at once.
        if (state.pending != null) item { HomeScreenPendingScoreItem(enabled, vm) }
        if (state.pendingChallenge != null) item { HomeScreenChallengePendingItem(enabled, vm) }
        if (state.transferBusy) item(content = transferItem)
        // Shown only when recent resolved to a book, either the pinned one or the one ResumePolicy
        // picks.
        if (recent != null) item { HomeContinueItem(recent, enabled, state, vm, switchBookOpen) }
        // The header is always composed and owns the search and shelf-menu toggles.
        item { HomeScreenHeaderItem(status, state, palette, searchOpen, shelfMenu, customCardOpen, toolsOpen, enabled, vm) }
        // The field is shown only while searchOpen is set; query keeps its text in saveable state
        // either way.
        if (searchOpen.value) item { HomeScreenSearchItem(palette, query) }
        // Exactly one branch fills the book section, so a spinner, failure, empty shelf and list
        // never show together.
        when (status) {
            HomeReadState.LOADING -> item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            HomeReadState.FAILED -> item { HomeScreenLoadFailedItem(palette) }
            HomeReadState.EMPTY -> item { HomeScreenEmptyItem(state, vm, enabled, toolsOpen) }
            // With content but zero matches the empty-result item shows; otherwise each row is
            // keyed by book id, so a row keeps its identity when the filter removes books above
            // it.
            HomeReadState.CONTENT ->
                if (books.isEmpty()) item { HomeScreenEmptyResultItem(palette, query) }
                else items(books.size, key = { books[it].id }) { index -> BookListItemContent(books, enabled, state, vm, archiveTarget, index) }
        }
        // Card actions need an account; their buttons are further disabled while offline.
        if (state.account != null) item { HomeScreenCardActionsItem(customCardOpen, enabled && !state.offline, openApkg) }
        // The tools entry is always the last item, so the tools sheet can be reached even when
        // loading failed.
        item { HomeScreenToolsItem(palette, vm, enabled, toolsOpen) }
    }

    // Dismissing the sheet only clears switchBookOpen.
    if (switchBookOpen.value) {
        ModalBottomSheet(onDismissRequest = { switchBookOpen.value = false }, containerColor = palette.surface) {
            // pinnedBookId is passed in so a choice here changes recent on the next composition.
            BookSwitchSheetContent(palette, state, recent, pinnedBookId, switchBookOpen)
        }
    }
    // An import preview (from the picker or another app) is shown by the .apkg controls in this sheet.
    if (toolsOpen.value || state.importPreview != null) {
        // Dismissal clears only toolsOpen, so while an importPreview exists the sheet stays
        // composed.
        ModalBottomSheet(onDismissRequest = { toolsOpen.value = false }, containerColor = palette.surface) {
            // The four switch states and the preferences are passed together so a toggle can
            // update both.
            HomeToolsSheet(state, vm, palette, pluginPrefs, quickEdit, richCloze, frozenFields, batchImport)
        }
    }
    // Both card sheets are called on every composition and receive their open flags; the custom
    // sheet also gets the current frozen-fields and rich-cloze switches.
    CustomCardSheet(state, vm, customCardOpen, frozenFields.value, richCloze.value)
    BatchCardSheet(state, vm, batchCardOpen)
    // The book captured by let is still passed to archiveDeck after the target is cleared, so the
    // dialog closes at once.
    archiveTarget.value?.let { book ->
        AlertDialog(
            onDismissRequest = { archiveTarget.value = null },
            confirmButton = {
                TextButton(onClick = {
                    archiveTarget.value = null
                    vm.archiveDeck(book)
                }) { ConfirmRemoveText(palette) }
            },
            dismissButton = { TextButton(onClick = { archiveTarget.value = null }) { Text("取消") } },
            title = { Text("移出「${book.title}」？") },
            text = { Text("它会从我的卡片中移出，学习记录保留在服务器上。", color = palette.muted) },
            containerColor = palette.surface,
        )
    }
    // The diagnostics text is rebuilt from state on each composition, so it follows connection
    // changes while open.
    if (diagnostics.value) {
        AlertDialog(
            onDismissRequest = { diagnostics.value = false },
            confirmButton = { TextButton(onClick = { diagnostics.value = false }) { Text("关闭") } },
            title = { Text("连接诊断") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("服务器：${state.server}", color = palette.ink)
                    Text(if (state.connected) "网络：已连接" else "网络：设备当前没有可用网络", color = palette.muted)
                    // Tells the user whether the list comes from a saved snapshot or whether
                    // nothing is saved on the device yet.
                    Text(if (state.hasHomeSnapshot) "正在显示上次保存的内容。" else "本机还没有保存的内容。", color = palette.muted)
                }
            },
            containerColor = palette.surface,
        )
    }
}

/**
 * The tools sheet: the optional helpers (each a switch kept in pluginPrefs), .apkg import and
 * export, and the search across the current book's cards.
 */
@Composable
private fun HomeToolsSheet(
    state: LibraryUiState,
    vm: LibraryViewModel,
    palette: LorretecSemanticColors,
    pluginPrefs: SharedPreferences,
    quickEdit: MutableState<Boolean>,
    richCloze: MutableState<Boolean>,
    frozenFields: MutableState<Boolean>,
    batchImport: MutableState<Boolean>,
) {
    // The query survives recreation, but filterOpen resets to true because it uses plain remember.
    val filterQuery = rememberSaveable { mutableStateOf("") }
    val filterOpen = remember { mutableStateOf(true) }
    // Each row is key, title, matching Anki feature, description; the key must equal the one
    // HomeScreen reads with getBoolean, so renaming it in one place needs the other too.
    val plugins = listOf(
        listOf("quickEdit", "背词时快速编辑", "对应 Anki 的「复习时编辑字段」", "在卡片上直接改正拼写和释义，改动立即同步。"),
        listOf("richClozeTable", "挖空与表格增强", "对应 Anki 的挖空与表格模板", "把挖空渲染成胶囊，把对比内容排成表格。"),
        listOf("frozenFields", "连续制卡冻结字段", "对应 Anki 的「冻结字段」", "连续制作卡片时保留上一张的词书与语言。"),
        listOf("batchImport", "批量制卡", "对应 Anki 的批量导入", "粘贴多行文本，一次生成多张卡片。"),
    )
    // navigationBarsPadding keeps the last row above the system navigation bar inside the sheet.
    LazyColumn(
        Modifier.fillMaxWidth().navigationBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The sheet title is always the first item.
        item { Text("工具与导入导出", color = palette.ink, style = HomeDesign.sectionTitle) }
        // First under the title: the import preview is this item's dialog, and a lazy list composes only what shows.
        item { ApkgControls(state, vm) }
        item { HintSurface(palette) }
        // Rows are composed by index, and PluginEntrySurface receives the whole list with all four
        // states.
        items(plugins.size) { index -> PluginEntrySurface(plugins, palette, quickEdit, richCloze, frozenFields, batchImport, pluginPrefs, index) }
        // The in-book search row exists only while a book is selected.
        if (state.selected != null) item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Every edit sets filterOpen back to true, so the filter button reappears whenever
                // the query changes.
                OutlinedTextField(
                    filterQuery.value,
                    { filterQuery.value = it; filterOpen.value = true },
                    Modifier.weight(1f),
                    label = { Text("在当前词书中搜索") },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                )
                // The button gets filterOpen as well as the query, so it can hide itself.
                if (filterOpen.value) LibraryToolsFilterButton(vm, filterQuery, filterOpen)
            }
        }
    }
}

/** A banner with a title, one line of detail and one action. */
@Composable
internal fun HomeMessage(title: String, body: String, action: String, enabled: Boolean, onAction: () -> Unit) {
    val palette = LorretecPalette.current
    Surface(
        Modifier.fillMaxWidth(),
        RoundedCornerShape(16.dp),
        palette.amberContainer,
        border = BorderStroke(1.dp, palette.amber.copy(alpha = 0.35f)),
    ) {
        // The weighted text column takes the spare width, which keeps the action button at the
        // row's end.
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = palette.onAmberContainer, style = HomeDesign.bookTitle)
                Text(body, color = palette.onAmberContainer, style = HomeDesign.caption)
            }
            // enabled affects only the action button; the banner itself always shows.
            TextButton(onClick = onAction, enabled = enabled) { Text(action, fontWeight = FontWeight.Bold) }
        }
    }
}

/** Shown while the server cannot be reached; with a snapshot the books below are the saved ones. */
@Composable
internal fun HomeConnectionIssue(
    hasSnapshot: Boolean,
    enabled: Boolean,
    onRetry: () -> Unit,
    onDiagnostics: () -> Unit,
    onSettings: () -> Unit,
) {
    val palette = LorretecPalette.current
    // The coral container marks this as a problem banner, unlike the amber HomeMessage.
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), palette.coralContainer) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("暂时连不上服务器", color = palette.onCoralContainer, style = HomeDesign.bookTitle)
            // The second line promises a refresh over the saved content when a snapshot exists, or
            // a first load when none does.
            Text(
                if (hasSnapshot) "下面是上次保存的内容，联网后会自动刷新。" else "联网后会自动加载你的词书。",
                color = palette.onCoralContainer,
                style = HomeDesign.caption,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Only retry follows enabled; diagnostics and settings stay tappable while loading
                // or transferring.
                TextButton(onClick = onRetry, enabled = enabled) { Text("重试") }
                TextButton(onClick = onDiagnostics) { Text("诊断") }
                TextButton(onClick = onSettings) { Text("设置") }
            }
        }
    }
}

/** The book to continue: progress, study, browse and, with several books, switch. */
@Composable
internal fun HomeContinue(recent: Book, enabled: Boolean, onStudy: () -> Unit, onOpen: () -> Unit, onSwitch: (() -> Unit)?) {
    val palette = LorretecPalette.current
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), palette.surface, border = BorderStroke(1.dp, palette.line)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // The cover uses HomeBookCover's default size here, while the rows in the list
                // pass smaller sizes.
                HomeBookCover(recent)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("继续学习", color = palette.cobalt, style = HomeDesign.caption, fontWeight = FontWeight.Bold)
                    Text(recent.title, color = palette.ink, style = HomeDesign.bookTitle, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text("已学 ${recent.learned} / ${recent.count} 词", color = palette.muted, style = HomeDesign.caption)
                }
            }
            // Progress is learned over count, guarded so a book with zero words shows 0 instead of
            // dividing by zero: 30 learned of 120 gives 0.25.
            LorretecAnimatedProgress(if (recent.count > 0) recent.learned.toFloat() / recent.count else 0f, color = palette.cobalt)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Study and browse share the row equally through weight(1f).
                LearningButton(onClick = onStudy, modifier = Modifier.weight(1f), enabled = enabled) { Text("开始学习") }
                ProductOutlineButton(onClick = onOpen, modifier = Modifier.weight(1f), enabled = enabled) { Text("浏览单词") }
            }
            // The switch button appears only when a callback is given.
            if (onSwitch != null) TextButton(onClick = onSwitch, enabled = enabled) { Text("切换词书") }
        }
    }
}

/** No own books yet: where to get one, and sign-in when not connected to an account. */
@Composable
internal fun HomeEmpty(
    connected: Boolean,
    importEnabled: Boolean,
    onImport: () -> Unit,
    onLibrarySearch: () -> Unit,
    onConnect: () -> Unit,
) {
    val palette = LorretecPalette.current
    // The subtle surface sets this empty state apart from the regular book cards.
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), palette.surfaceSubtle, border = BorderStroke(1.dp, palette.line)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("还没有词书", color = palette.ink, style = HomeDesign.sectionTitle)
            Text("从词书广场加入一本，或导入自己的 Anki 牌组。", color = palette.muted, style = HomeDesign.body)
            // Both buttons follow importEnabled.
            LearningButton(onClick = onLibrarySearch, modifier = Modifier.fillMaxWidth(), enabled = importEnabled) { Text("去词书广场") }
            ProductOutlineButton(onClick = onImport, modifier = Modifier.fillMaxWidth(), enabled = importEnabled) { Text("导入与工具") }
            // Sign-in is offered only when not connected, and ignores importEnabled.
            if (!connected) TextButton(onClick = onConnect) { Text("登录后同步我的词书") }
        }
    }
}

/** One own book: progress, and study, browse, challenge, postpone the due cards a day and remove. */
@Composable
internal fun HomeBookRow(
    book: Book,
    enabled: Boolean,
    offline: Boolean,
    onOpen: () -> Unit,
    onStartSession: () -> Unit,
    onStartWrite: () -> Unit,
    onArchive: () -> Unit,
    onPostpone: () -> Unit,
) {
    val palette = LorretecPalette.current
    // The whole card opens the book, while the buttons inside start their own actions.
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        color = palette.surface,
        border = BorderStroke(1.dp, palette.line),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // A smaller cover than the continue card keeps the list rows compact.
                HomeBookCover(book, width = 44.dp, height = 60.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(book.title, color = palette.ink, style = HomeDesign.bookTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("已学 ${book.learned} / ${book.count} 词", color = palette.muted, style = HomeDesign.caption)
                }
            }
            // Same learned-over-count ratio as HomeContinue, with zero words giving 0, drawn as a
            // thinner 4dp bar.
            LorretecAnimatedProgress(if (book.count > 0) book.learned.toFloat() / book.count else 0f, height = 4.dp, color = palette.cobalt)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Study needs only enabled, so it stays available offline.
                TextButton(onClick = onStartSession, enabled = enabled) { Text("学习") }
                // Challenges and removal go through the server, so they wait for a connection.
                TextButton(onClick = onStartWrite, enabled = enabled && !offline) { Text("挑战") }
                // Postponing is gated on being online in the same way.
                TextButton(onClick = onPostpone, enabled = enabled && !offline) { Text("顺延") }
                TextButton(onClick = onArchive, enabled = enabled && !offline) { Text("移出", color = palette.muted) }
            }
        }
    }
}

/**
 * A guest's recent reading, the book last opened first. Each row reopens its book; compact keeps
 * the panel to three rows.
 */
@Composable
internal fun GuestReadingPanel(state: LibraryUiState, vm: LibraryViewModel, compact: Boolean = false) {
    val palette = LorretecPalette.current
    // sortedWith returns a new sorted list and leaves state.guestReading in its order.
    val readings = state.guestReading.sortedWith(GuestReadingRecentComparator(state.resumeBookId.orEmpty()))
    // Rows are disabled only by state.loading, not by a running transfer, unlike the enabled gate
    // in HomeScreen.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("最近阅读", color = palette.ink, style = HomeDesign.sectionTitle)
        (if (compact) readings.take(3) else readings).forEach { reading ->
            Surface(
                onClick = { vm.open(reading.book) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
                shape = RoundedCornerShape(14.dp),
                color = palette.surfaceSubtle,
            ) {
                // Smaller 36 by 48dp covers than the book rows keep each reading row short.
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    HomeBookCover(reading.book, width = 36.dp, height = 48.dp)
                    Column(Modifier.weight(1f)) {
                        Text(reading.book.title, color = palette.ink, style = HomeDesign.bookTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Progress counts words seen, not learned, against the book's total.
                        Text("已读 ${reading.seen} / ${reading.book.count} 词", color = palette.muted, style = HomeDesign.caption)
                    }
                }
            }
        }
        // The note that guest reading stays on the device appears only in the full panel.
        if (!compact) Text("游客的阅读记录只保存在本机，登录后可同步学习进度。", color = palette.muted, style = HomeDesign.caption)
    }
}

/** The snapshot badge: whether the books shown are fresh from the server or the saved copy. */
@Composable
internal fun HomeScreenHeaderSnapshot(state: LibraryUiState, palette: LorretecSemanticColors) {
    // Reads "synced" only when connected and not offline; any other mix shows the local-snapshot
    // label.
    Text(
        if (state.connected && !state.offline) "已同步" else "本机快照",
        Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = palette.muted,
        style = HomeDesign.caption,
    )
}

@Composable
internal fun HomeScreenSearchToggleIcon(palette: LorretecSemanticColors) {
    // The content description gives the icon-only search toggle an accessible label.
    Icon(Icons.Default.Search, contentDescription = "搜索我的卡片", Modifier.size(22.dp), tint = palette.muted)
}

@Composable
internal fun HomeScreenMoreIcon(palette: LorretecSemanticColors) {
    // Same size and tint as the search icon, with its own accessible label.
    Icon(Icons.Default.MoreVert, contentDescription = "更多", Modifier.size(22.dp), tint = palette.muted)
}

/** The shelf menu; each entry closes the menu before it acts. */
@Composable
internal fun HomeScreenShelfMenuItems(
    customCardOpen: MutableState<Boolean>,
    enabled: Boolean,
    state: LibraryUiState,
    vm: LibraryViewModel,
    toolsOpen: MutableState<Boolean>,
    shelfMenu: MutableState<Boolean>,
) {
    // Custom cards need an account and a connection, matching the gate on the card actions item.
    DropdownMenuItem(
        text = { Text("制作自定义卡片") },
        onClick = { shelfMenu.value = false; customCardOpen.value = true },
        enabled = enabled && state.account != null && !state.offline,
    )
    // Tools stays enabled offline so import and export remain reachable.
    DropdownMenuItem(text = { Text("工具与导入导出") }, onClick = { shelfMenu.value = false; toolsOpen.value = true }, enabled = enabled)
    // Reload goes straight to the view model after the menu closes.
    DropdownMenuItem(text = { Text("刷新") }, onClick = { shelfMenu.value = false; vm.reload() }, enabled = enabled)
}
