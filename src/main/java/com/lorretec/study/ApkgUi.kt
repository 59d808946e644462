/*
 * Recognizes .apkg files handed in by other apps, confirms them in a dialog, and draws the in-app
 * export and import controls with the import preview dialog. externalApkgRequest filters a VIEW
 * intent into an ExternalApkgRequest. ExternalApkgDialog then resolves a file name through
 * externalApkgName on the IO dispatcher, and either starts sign-in or hands the uri to
 * vm.importApkg with persist = true. ApkgControls launches the system picker or save dialog and,
 * once state.importPreview is non-null, shows the preview whose confirm button passes a restore
 * mode to vm.commitImport. The mode lives in one remembered MutableState shared by the choice rows
 * and the confirm button, and a mode already on the preview overrides it.
 */
package com.lorretec.study

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * An intent whose MIME type is in this set is treated as a typed apkg, which later lets
 * externalApkgName fall back to a default label when no usable name is found.
 */
private val apkgMimeTypes = setOf(
    "application/apkg",
    "application/vnd.anki",
    "application/vnd.anki.apkg",
    "application/x-anki",
    "application/x-apkg",
)
/**
 * These generic types let an intent through without marking it typed, so such a file needs a name
 * ending in .apkg to be accepted later.
 */
private val genericApkgMimeTypes = setOf("application/octet-stream", "application/zip")

fun externalApkgRequest(intent: Intent): ExternalApkgRequest? {
    val uri = intent.data ?: return null
    if (intent.action != Intent.ACTION_VIEW || uri.scheme != ContentResolver.SCHEME_CONTENT) return null
    // Drops parameters and normalizes case, so "Application/Zip; charset=x" becomes
    // "application/zip"; a null type becomes an empty string and matches neither set.
    val mime = intent.type.orEmpty().substringBefore(';').trim().lowercase()
    val apkgMime = mime in apkgMimeTypes
    val apkgPath = uri.path.orEmpty().endsWith(".apkg", ignoreCase = true)
    // A content uri with type application/zip and path "/doc/123" passes here with typedApkg
    // false, and an intent with no type passes only when its path ends in .apkg.
    if (!apkgMime && mime !in genericApkgMimeTypes && !apkgPath) return null
    return ExternalApkgRequest(uri, apkgMime)
}

/**
 * A non-blank display name decides alone, so displayName "notes.zip" with segment "x.apkg" gives
 * null; only a null or blank display name lets the path segment count, and with neither usable the
 * fixed label comes back only for typed requests, otherwise null.
 */
fun externalApkgName(displayName: String?, pathSegment: String?, typedApkg: Boolean): String? {
    displayName?.trim()?.takeIf(String::isNotEmpty)?.let { name ->
        return name.takeIf { it.endsWith(".apkg", ignoreCase = true) }
    }
    pathSegment?.takeIf { it.endsWith(".apkg", ignoreCase = true) }?.let { return it }
    return "Anki \u724c\u7ec4".takeIf { typedApkg }
}

@Composable
fun ExternalApkgDialog(
    state: LibraryUiState,
    vm: LibraryViewModel,
    request: ExternalApkgRequest,
    close: () -> Unit,
) {
    val context = LocalContext.current
    val uri = request.uri
    // Both holders are keyed on the request, so a new request starts again with no name and
    // resolved false until its lookup finishes.
    val name = remember(request) { mutableStateOf<String?>(null) }
    val resolved = remember(request) { mutableStateOf(false) }
    // Keyed on the uri string and saveable, so the flag survives recreation of the screen while
    // the same file is pending.
    var requestedLogin by rememberSaveable(uri.toString()) { mutableStateOf(false) }
    LaunchedEffect(request) {
        // Looks up the file's display name off the main thread.
        name.value = withContext(Dispatchers.IO) {
            // Any exception from the query, a null cursor or an empty result all yield a null
            // display name, which moves the choice on to the uri's last path segment.
            val displayName = runCatching {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            }.getOrNull()
            externalApkgName(displayName, uri.lastPathSegment, request.typedApkg)
        }
        // Set after the name so the dialog never shows the not-an-apkg text while the lookup is
        // still running.
        resolved.value = true
    }
    // Returning early hides the dialog without calling close, so the request stays and the dialog
    // comes back once the other work or the preview dialog clears; the effect above still runs
    // first.
    if (state.restoring || state.loading || state.transferBusy || state.importPreview != null) return
    if (state.account?.passwordSetupRequired == true) return
    val loggedIn = state.account != null
    val valid = name.value != null
    // After the user tapped sign-in, the dialog stays hidden until an account appears, then
    // returns showing the import text.
    if (requestedLogin && !loggedIn) return
    // The message is the first matching case in order: still resolving, invalid name, signed out,
    // offline or disconnected, otherwise the ready text.
    AlertDialog(
        onDismissRequest = close,
        title = { ExternalApkgTitle() },
        text = {
            Text(
                when {
                    !resolved.value -> "\u6b63\u5728\u8bfb\u53d6\u6587\u4ef6\u4fe1\u606f\u2026"
                    !valid -> "\u6b64\u6587\u4ef6\u4e0d\u662f .apkg \u724c\u7ec4\u3002"
                    !loggedIn -> "\u5df2\u9009\u4e2d ${name.value}\u3002\u767b\u5f55\u540e\u53ef\u4ee5\u7ee7\u7eed\u5bfc\u5165\u3002"
                    // Offline or disconnected only matters once signed in; the confirm button is
                    // likewise disabled then, and also while state.pending is set.
                    state.offline || !state.connected ->
                        "\u5df2\u9009\u4e2d ${name.value}\u3002\u8bf7\u8054\u7f51\u540e\u8bfb\u53d6\u5bfc\u5165\u9884\u89c8\u3002"
                    else -> "\u8bfb\u53d6 ${name.value} \u7684\u5bfc\u5165\u9884\u89c8\u3002\u786e\u8ba4\u5bfc\u5165\u524d\uff0c\u4f60\u53ef\u4ee5\u6838\u5bf9\u724c\u7ec4\u548c\u5b66\u4e60\u8fdb\u5ea6\u9009\u9879\u3002"
                },
            )
        },
        confirmButton = {
            TextButton(
                enabled = valid && (!loggedIn || (!state.offline && state.connected && state.pending == null)),
                onClick = {
                    if (!loggedIn) {
                        // Signed out, the button is enabled whenever the name is valid, even
                        // offline; it sets the flag before signIn and skips close so the request
                        // survives sign-in, whereas the signed-in path closes first and then
                        // imports with persist = true.
                        requestedLogin = true
                        vm.signIn()
                        return@TextButton
                    }
                    close()
                    vm.importApkg(uri, persist = true)
                },
            ) { ExternalApkgConfirmLabel(loggedIn) }
        },
        dismissButton = {
            TextButton(onClick = close) { ExternalApkgDismissLabel() }
        },
    )
}

/**
 * Returns a callback that lets vm.resumeImport claim the tap first and opens the document picker
 * only when that returns false.
 */
@Composable
fun rememberApkgImport(vm: LibraryViewModel): () -> Unit {
    // A cancelled pick gives a null uri and nothing happens; a chosen uri goes to importApkg
    // without the persist flag the external path uses.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(vm::importApkg)
    }
    return {
        // The picker accepts any type, so filtering happens after a file is chosen.
        if (!vm.resumeImport()) launcher.launch(arrayOf("*/*"))
    }
}

@Composable
fun ApkgControls(state: LibraryUiState, vm: LibraryViewModel) {
    val importApkg = rememberApkgImport(vm)
    // The save dialog's chosen uri goes to vm.saveApkg; cancelling gives null and is ignored.
    val exportApkg = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri -> uri?.let(vm::saveApkg) }
    // Default restore mode for the preview dialog; plain remember, so it resets to "continue" when
    // this composable leaves composition.
    val restoreMode = remember { mutableStateOf("continue") }
    // An absent account makes the comparison with false fail, so both buttons are disabled while
    // signed out as well as during setup, offline, loading or a transfer.
    val enabled = !state.offline && !state.loading && !state.transferBusy && state.account?.passwordSetupRequired == false
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Export also needs at least one owned book; the button only starts the export, and
            // saving happens through the button below.
            ProductOutlineButton(
                { vm.exportApkg() },
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
                enabled = enabled && state.ownedBooks.isNotEmpty(),
            ) { ApkgExportLabel() }
            LearningButton(
                importApkg,
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
                enabled = enabled,
            ) { ApkgImportLabel() }
        }
        // An indeterminate bar shown for as long as a transfer is busy.
        if (state.transferBusy) {
            LinearProgressIndicator(
                Modifier.fillMaxWidth(),
                color = LorretecPalette.current.cobalt,
                trackColor = LorretecPalette.current.cobaltContainer,
            )
        }
        state.transferMessage?.let { message ->
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = LorretecPalette.current.cobaltContainer,
            ) {
                Text(
                    message,
                    Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = LorretecPalette.current.onCobaltContainer,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // LocalDate.toString gives ISO yyyy-MM-dd, so the suggested name is "lorretec-" plus that
        // date plus ".apkg".
        if (state.exportFile != null && !state.transferBusy) {
            // Appears only once state.exportFile is set and no transfer runs, so the user picks
            // the save location after the export is ready.
            ProductOutlineButton(
                { exportApkg.launch("lorretec-${LocalDate.now()}.apkg") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
            ) { Text("\u9009\u62e9\u4fdd\u5b58\u4f4d\u7f6e", color = LorretecPalette.current.cobalt, fontWeight = FontWeight.Bold) }
        }
    }

    // Returns only after the controls are drawn, so they always render and the dialog is added
    // only while a preview exists.
    val preview = state.importPreview ?: return
    val colors = LorretecPalette.current
    // Tapping outside does nothing during a transfer, while the dismiss button is gated only on
    // loading.
    AlertDialog(
        onDismissRequest = { if (!state.transferBusy) vm.dismissImport() },
        shape = RoundedCornerShape(26.dp),
        containerColor = colors.surface,
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Surface(shape = RoundedCornerShape(999.dp), color = colors.cobaltContainer) {
                    ApkgTitleChip(colors)
                }
                Text(
                    "\u51c6\u5907\u597d\u4f60\u7684\u65b0\u8bcd\u4e66",
                    color = colors.ink,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        },
        text = {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .imePadding(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    preview.name,
                    color = colors.ink,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // In light mode the border uses a fixed light blue; in dark mode it uses the
                // palette line colour.
                Surface(
                    Modifier
                        .fillMaxWidth()
                        .border(1.dp, if (colors.isDark) colors.line else Color(0xFFD8E4FA), RoundedCornerShape(18.dp)),
                    shape = RoundedCornerShape(18.dp),
                    color = colors.surface,
                ) { ApkgPreviewCard(colors, preview) }
                Text(
                    "\u9009\u62e9\u662f\u5426\u4fdd\u7559\u539f Anki \u5b66\u4e60\u8fdb\u5ea6\u3002\u4e0d\u4f1a\u5220\u9664\u5df2\u6709\u724c\u7ec4\u3002",
                    color = colors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A mode already on the preview wins: with preview.mode "restart" the second row
                // shows selected and both rows are disabled, so restoreMode cannot change.
                val selected = preview.mode ?: restoreMode.value
                ProductChoiceRow(
                    "\u5ef6\u7eed\u539f\u5b66\u4e60\u8fdb\u5ea6",
                    selected = selected == "continue",
                    enabled = !state.loading && preview.mode == null,
                    onSelect = { restoreMode.value = "continue" },
                )
                ProductChoiceRow(
                    "\u4f5c\u4e3a\u65b0\u5361\u91cd\u65b0\u5b66\u4e60",
                    selected = selected == "restart",
                    enabled = !state.loading && preview.mode == null,
                    onSelect = { restoreMode.value = "restart" },
                )
                // Blank or whitespace-only warnings show no box.
                if (preview.warnings.isNotBlank()) {
                    Surface(color = colors.amberContainer, shape = RoundedCornerShape(14.dp), border = BorderStroke(1.dp, colors.amber.copy(alpha = 0.35f))) { ApkgWarningContent(colors, preview) }
                }
                // Both notices render inside the scrolling column so long text stays reachable
                // above the buttons.
                state.transferMessage?.let { ProductNotice(it) }
                state.error?.let { ProductNotice(it, coral = true) }
            }
        },
        confirmButton = { ApkgImportConfirmContent(vm, state, restoreMode, preview) },
        dismissButton = {
            TextButton(enabled = !state.loading, onClick = vm::dismissImport) { ApkgImportDismissLabel(preview) }
        },
    )
}

@Composable
private fun ExternalApkgTitle() {
    Text("\u6253\u5f00 APKG \u724c\u7ec4", fontWeight = FontWeight.ExtraBold)
}

// Signed out, the confirm button starts sign-in; signed in, it reads the import preview.
@Composable
private fun ExternalApkgConfirmLabel(loggedIn: Boolean) {
    Text(if (loggedIn) "\u8bfb\u53d6\u5bfc\u5165\u9884\u89c8" else "\u767b\u5f55", fontWeight = FontWeight.Bold)
}

@Composable
private fun ExternalApkgDismissLabel() {
    Text("\u53d6\u6d88")
}

@Composable
private fun ApkgExportLabel() {
    Text("\u5bfc\u51fa APKG", fontWeight = FontWeight.SemiBold)
}

@Composable
private fun ApkgImportLabel() {
    Text("\u5bfc\u5165 APKG", fontWeight = FontWeight.Bold)
}

@Composable
private fun ApkgTitleChip(colors: LorretecSemanticColors) {
    Text(
        "APKG \u5bfc\u5165\u9884\u89c8",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = colors.onCobaltContainer,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
    )
}

// The counts the server read from the uploaded file.
@Composable
private fun ApkgPreviewCard(colors: LorretecSemanticColors, preview: ImportPreview) {
    // Three columns in fixed order, cards then decks then media, each count drawn above its label
    // and spread across the card's width.
    Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        listOf("\u5f20\u5361\u7247" to preview.cards, "\u4e2a\u724c\u7ec4" to preview.decks, "\u4e2a\u5a92\u4f53\u6587\u4ef6" to preview.media).forEach { (label, count) ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$count", color = colors.ink, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
                Text(label, color = colors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun ApkgWarningContent(colors: LorretecSemanticColors, preview: ImportPreview) {
    Text(
        preview.warnings,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        color = colors.onAmberContainer,
        style = MaterialTheme.typography.bodySmall,
    )
}

// Commits with the chosen mode; a mode the draft already carries wins inside commitImport.
@Composable
private fun ApkgImportConfirmContent(
    vm: LibraryViewModel,
    state: LibraryUiState,
    restoreMode: MutableState<String>,
    preview: ImportPreview,
) {
    // Disabled while loading or while a transfer runs, which stops a second commit during an
    // import in progress.
    TextButton(enabled = !state.loading && !state.transferBusy, onClick = { vm.commitImport(preview.mode ?: restoreMode.value) }) {
        Text("\u5f00\u59cb\u5bfc\u5165", fontWeight = FontWeight.Bold)
    }
}

// A draft with a chosen mode stays stored when dismissed, so the label says it can be resumed.
@Composable
private fun ApkgImportDismissLabel(preview: ImportPreview) {
    Text(if (preview.mode == null) "\u53d6\u6d88\u5bfc\u5165" else "\u7a0d\u540e\u7ee7\u7eed")
}
