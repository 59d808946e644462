/*
 * Draws the study library's settings page. At the top are two stat pills, one for the owned-book
 * count and one for the media cache size in MB, then an audio switch and three action buttons.
 * Below them come either the storage-only section or the appearance, audio and offline sections,
 * chosen by state.preferenceToolsOnly. Four remembered boolean flags control the dialogs, and
 * their MutableState objects are passed to the child sections so that those sections can open the
 * same dialogs or read the same switch. Confirmed actions call the LibraryViewModel. A new
 * recovery file makes a create-document picker open, and the uri the user picks goes back to
 * saveRecovery.
 */
package com.lorretec.study

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun PreferenceScreen(state: LibraryUiState, vm: LibraryViewModel) {
    val palette = LorretecPalette.current
    val feedback = LocalHapticFeedback.current
    // The launcher asks the user to create a JSON document. A null uri means the user cancelled
    // the picker, so nothing is passed to saveRecovery.
    val recoverySaver =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            if (uri != null) {
                vm.saveRecovery(uri)
            }
        }
    // 恢复文件一生成就提示用户另存一份
    LaunchedEffect(state.recoveryFile?.path) {
        // The effect is keyed on the recovery file's path, so the picker opens once for each new
        // file rather than on every recomposition. If the path becomes null, the effect restarts
        // but does not launch anything.
        if (state.recoveryFile != null) {
            recoverySaver.launch("lorretec-offline-recovery.json")
        }
    }
    // Each flag is kept twice: as a MutableState to hand to child sections and as a delegated var
    // for local use. Both point at the same state, so a child that sets value to true shows the
    // dialog declared here. The flags use remember, so they survive recomposition but reset to
    // false once this screen leaves the composition.
    val clearOpenState = remember { mutableStateOf(false) }
    var clearOpen by clearOpenState
    val removeOfflineState = remember { mutableStateOf(false) }
    var removeOffline by removeOfflineState
    val booksOpenState = remember { mutableStateOf(false) }
    var booksOpen by booksOpenState
    // The switch value is read at the moment a book is tapped in the picker dialog, so the
    // position it has then decides whether recordings are included in that download.
    val includeAudioState = remember { mutableStateOf(false) }
    var includeAudio by includeAudioState
    // Converts bytes to MB by dividing by 1_048_576 and keeps one decimal place. For example,
    // 5_242_880 bytes becomes "5.0". Locale.ROOT keeps the decimal separator a dot on every device
    // locale.
    val cacheMb = String.format(Locale.ROOT, "%.1f", state.cacheBytes / 1_048_576.0)

    AdaptivePage {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both pills use weight(1f), so the row is split evenly between them.
            PrefStatPill("已有词书", state.ownedBooks.size.toString(), Modifier.weight(1f))
            PrefStatPill("媒体缓存", "$cacheMb MB", Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("下载时包含原录音", color = palette.ink, modifier = Modifier.weight(1f))
            Switch(checked = includeAudio, onCheckedChange = { includeAudio = it })
        }
        // The buttons only set a flag after the haptic tick. The dialogs themselves are drawn
        // after the page content.
        TextButton(onClick = {
            feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            booksOpen = true
        }) {
            Text("下载离线词书")
        }
        TextButton(onClick = {
            feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            removeOffline = true
        }) {
            Text("删除离线资料")
        }
        TextButton(onClick = {
            feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            clearOpen = true
        }) {
            Text("清除媒体缓存")
        }
        // Opened for storage and updates, the page shows only that section; otherwise the
        // appearance, audio and offline settings.
        if (state.preferenceToolsOnly) {
            // clearOpenState is passed in so the storage section can open the same clear-cache
            // confirmation dialog as the button above.
            SettingsGroup { PreferenceStorageSection(palette, cacheMb, state, vm, clearOpenState) }
        } else {
            SettingsGroup { AppearanceSection(palette, state.preferences, state, vm, feedback) }
            SettingsGroup { AudioSection(palette, state.preferences, state, vm) }
            SettingsGroup {
                // This section receives the recovery launcher and the switch and dialog states, so
                // it acts on the same flags as the buttons on this page.
                PreferenceSettingsContent(state.preferences, state, vm, palette, recoverySaver, includeAudioState, booksOpenState, removeOfflineState)
            }
        }
    }

    if (removeOffline) {
        // The flag is cleared before vm.removeOffline() is called, so the dialog closes no matter
        // what the removal does. Dismissing the dialog only clears the flag.
        AlertDialog(
            onDismissRequest = { removeOffline = false },
            confirmButton = {
                TextButton(onClick = {
                    removeOffline = false
                    vm.removeOffline()
                }) {
                    Text("删除", color = palette.ink, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { removeOffline = false }) {
                    Text("取消")
                }
            },
            title = { Text("删除离线资料") },
            text = {
                Text(
                    "只删除当前账号在本机下载的词书和媒体。服务器记录保留；有待上传记录时不能删除。",
                    color = palette.muted,
                )
            },
            shape = RoundedCornerShape(24.dp),
            containerColor = palette.surface,
        )
    }

    if (booksOpen) {
        AlertDialog(
            onDismissRequest = { booksOpen = false },
            confirmButton = {
                TextButton(onClick = { booksOpen = false }) {
                    Text("关闭")
                }
            },
            title = { Text("选择词书") },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The list has one tappable row per owned book. It is capped at 360dp and
                    // scrolls beyond that. With no owned books, the dialog shows only the close
                    // button.
                    for (book in state.ownedBooks) {
                        // Tapping a row closes the picker first, then starts the download with
                        // that book and the current includeAudio value.
                        Surface(
                            onClick = {
                                booksOpen = false
                                vm.downloadOffline(book, includeAudio)
                            },
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp),
                            shape = RoundedCornerShape(14.dp),
                            color = palette.surfaceSubtle,
                            border = BorderStroke(1.dp, palette.line),
                        ) {
                            Text(
                                book.title,
                                color = palette.ink,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                            )
                        }
                    }
                }
            },
            shape = RoundedCornerShape(24.dp),
            containerColor = palette.surface,
        )
    }

    if (clearOpen) {
        // Confirming closes the dialog, then clears the cache. Cancelling or dismissing only
        // closes it.
        AlertDialog(
            onDismissRequest = { clearOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    clearOpen = false
                    vm.clearMediaCache()
                }) {
                    Text("清除", color = palette.ink, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { clearOpen = false }) {
                    Text("取消")
                }
            },
            title = { Text("清除媒体缓存") },
            text = {
                Text(
                    "下次查看图片或播放原录音时会重新下载。学习记录和离线资料保留。",
                    color = palette.muted,
                )
            },
            shape = RoundedCornerShape(24.dp),
            containerColor = palette.surface,
        )
    }
}

/**
 * The pill shows a small muted label above a bold value inside an outlined rounded surface. The
 * caller's modifier supplies the row weight.
 */
@Composable
private fun PrefStatPill(label: String, value: String, modifier: Modifier = Modifier) {
    val palette = LorretecPalette.current
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = palette.surface,
        border = BorderStroke(1.dp, palette.line),
    ) {
        Column(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(label, color = palette.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Text(value, color = palette.ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}
