/*
 * Renders the offline-study settings panel as one column: a header with a summary badge, an
 * auto-upload switch, download, enter and sync buttons, a recovery backup and a delete action.
 * Each control takes its enabled state from LibraryUiState flags and counts, and every action
 * control is disabled while state.loading is true. Actions either call LibraryViewModel directly
 * or set one of the caller's MutableState flags (includeAudio, booksOpen, removeOffline), so the
 * caller decides what happens next.
 */
package com.lorretec.study

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PreferenceSettingsContent(
    preferences: NativePreferences,
    state: LibraryUiState,
    model: LibraryViewModel,
    colors: LorretecSemanticColors,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    includeAudio: MutableState<Boolean>,
    booksOpen: MutableState<Boolean>,
    removeOffline: MutableState<Boolean>,
) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "离线学习",
                color = colors.ink,
                style = HomeDesign.sectionTitle,
            )
            // A 999.dp corner radius turns the badge into a pill at any height.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = colors.emeraldContainer,
                content = preferenceScreenOfflineSummaryText(state, colors),
            )
        }
        // The remembered lambda is rebuilt only when model or preferences change; copy changes
        // autoUpload and keeps every other preference field.
        ProductSwitchRow(
            "联网自动上传记录",
            preferences.autoUpload,
            !state.loading,
            remember(model, preferences) { { enabled -> model.preferences(preferences.copy(autoUpload = enabled)) } },
        )
        Text(
            "开启后，系统会保留待上传任务，设备重启并联网后也可自动重试。",
            color = colors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // The coral notice appears only while uploadIssue is non-null.
        state.uploadIssue?.let {
            ProductNotice(it, coral = true)
        }
        Text(
            "先联网下载，断网后仍能按原调度学习。含必要的Anki图片与字体；原录音可选。",
            color = colors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Only the caller's includeAudio flag changes here; the box is locked once state.offline
        // is true.
        ProductCheckboxRow(
            "同时下载原录音",
            includeAudio.value,
            !state.loading && !state.offline,
        ) {
            includeAudio.value = it
        }
        // Needs at least one owned book, and is disabled in offline mode.
        ProductOutlineButton(
            { booksOpen.value = true },
            Modifier.fillMaxWidth(),
            enabled = !state.loading && !state.offline && state.ownedBooks.isNotEmpty(),
        ) { Text("下载我的教材") }
        // Hidden entirely once offline; enabled only when some offline books exist.
        if (!state.offline) {
            LearningButton(
                model::enterOffline,
                Modifier.fillMaxWidth(),
                !state.loading && state.offlineBooks.isNotEmpty(),
            ) { Text("进入离线学习") }
        }
        // Enabled in offline mode, or online when pending records exist: online with offlineCount
        // 3 is enabled, online with 0 is not.
        LearningButton(
            model::syncOffline,
            Modifier.fillMaxWidth(),
            !state.loading && (state.offline || state.offlineCount > 0),
        ) { Text("检查并上传记录") }
        Text(
            "上传结果未确认时会暂停新的离线评分，记录不会丢弃。其他设备修改同一卡片时保留双方记录，先核对再合并。",
            color = colors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Saves the prepared recovery file, or prepares it first if none exists yet.
        ProductOutlineButton(
            {
                // When recoveryFile is null, a tap only calls prepareRecovery, so saving takes a
                // second tap after the state updates; the chosen Uri goes back to wherever the
                // launcher was registered.
                if (state.recoveryFile != null) launcher.launch("lorretec-offline-recovery.json")
                else model.prepareRecovery()
            },
            Modifier.fillMaxWidth(),
            enabled = !state.loading && state.offlineCount > 0,
        ) {
            Text("备份待处理记录")
        }
        Text(
            "如遇跨设备冲突，保留双方记录，可先导出这份本机备份。包含卡片和回答，不包含登录密钥。",
            color = colors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Allowed only when offlineCount is 0, so data with pending records cannot be removed from
        // here.
        TextButton(
            { removeOffline.value = true },
            enabled = !state.loading && state.offlineCount == 0,
            content = preferenceScreenDeleteOfflineText(colors),
        )
    }
}
